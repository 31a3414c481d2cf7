/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Map;

public interface IssueInputParameters {
    /** The raw field parameters, field id to values. */
    Map<String, String[]> getActionParameters();
}
