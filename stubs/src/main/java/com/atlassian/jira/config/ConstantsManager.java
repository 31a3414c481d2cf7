/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;

import java.util.Collection;

public interface ConstantsManager {
    IssueType getIssueType(String id);

    IssueType getIssueTypeObject(String id);

    Collection<Priority> getPriorities();
}
