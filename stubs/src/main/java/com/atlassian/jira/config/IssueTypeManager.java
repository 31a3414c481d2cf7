/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface IssueTypeManager {
    IssueType getIssueType(String id);

    Collection<IssueType> getIssueTypes();
}
