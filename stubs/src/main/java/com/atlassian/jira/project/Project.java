/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    String getLeadUserKey();

    Collection<IssueType> getIssueTypes();

    Avatar getAvatar();

    ProjectCategory getProjectCategoryObject();
}
