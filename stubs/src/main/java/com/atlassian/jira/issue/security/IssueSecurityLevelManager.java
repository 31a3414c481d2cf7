/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface IssueSecurityLevelManager {
    /** Null when no such level. */
    IssueSecurityLevel getSecurityLevel(long id);

    /** The levels the user may set on issues of the project. */
    List<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user);
}
