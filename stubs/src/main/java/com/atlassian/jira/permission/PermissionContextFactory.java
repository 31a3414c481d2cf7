/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;

public interface PermissionContextFactory {
    PermissionContext getPermissionContext(Project project);
}
