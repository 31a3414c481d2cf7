/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira;

import java.util.Collection;

/** The kind of value a JQL function yields. */
public interface JiraDataType {
    Collection<String> asStrings();
}
