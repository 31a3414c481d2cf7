/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface MutableIssue extends Issue {
    void setProjectId(Long projectId);

    void setProjectObject(Project project);

    void setIssueTypeId(String issueTypeId);

    void setIssueType(IssueType issueType);

    void setIssueTypeObject(IssueType issueType);

    void setParentId(Long parentId);

    void setParentObject(Issue parent);

    void setSummary(String summary);

    void setDescription(String description);

    void setPriority(Priority priority);

    void setPriorityId(String priorityId);

    void setStatus(Status status);

    void setDueDate(Timestamp dueDate);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);

    void setSecurityLevelId(Long securityLevelId);

    void setCustomFieldValue(CustomField customField, Object value);
}
