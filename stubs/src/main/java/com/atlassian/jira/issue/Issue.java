/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;

public interface Issue {
    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    String getIssueTypeId();

    IssueType getIssueType();

    String getSummary();

    String getDescription();

    Timestamp getCreated();

    Timestamp getDueDate();

    Status getStatus();

    Priority getPriority();

    Resolution getResolution();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    Long getSecurityLevelId();

    boolean isSubTask();

    Long getParentId();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();

    Object getCustomFieldValue(CustomField customField);
}
