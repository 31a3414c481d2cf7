/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.web.action.util;

public interface FieldsResourceIncluder {
    void includeFieldResourcesForCurrentUser();
}
