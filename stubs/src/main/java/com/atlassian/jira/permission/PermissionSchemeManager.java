/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.permission;

import java.util.Collection;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionSchemeManager {
    Collection<ApplicationUser> getUsers(ProjectPermissionKey permission, PermissionContext context);
}
