/* Host stand-in: the users that the project's permission grants give a permission to. */
package host.users;

import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

public class HostPermissionSchemeManager implements PermissionSchemeManager {
    private final HostPermissionManager permissionManager;

    public HostPermissionSchemeManager(HostPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public Collection<ApplicationUser> getUsers(ProjectPermissionKey permission, PermissionContext context) {
        if (context == null || context.getProjectObject() == null) {
            return new ArrayList<>();
        }
        // No scheme is looked up, unlike Jira, so the users come from grants that every project
        // shares.
        return permissionManager.getUsers(permission, context.getProjectObject());
    }
}
