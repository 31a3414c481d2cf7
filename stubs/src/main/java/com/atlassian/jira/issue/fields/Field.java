/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface Field {
    /** e.g. "summary", "duedate", "customfield_10000". */
    String getId();

    String getName();
}
