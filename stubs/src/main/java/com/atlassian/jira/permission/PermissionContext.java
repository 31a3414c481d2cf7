/* Stand-in for the host's API: what PermissionContextFactory hands to PermissionSchemeManager. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;

public interface PermissionContext {
    Project getProjectObject();
}
