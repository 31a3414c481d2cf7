/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    /** Null when unknown. */
    Field getField(String id);

    /** Null when unknown or not orderable. */
    OrderableField getOrderableField(String id);

    IssueTypeField getIssueTypeField();

    ProjectField getProjectField();
}
