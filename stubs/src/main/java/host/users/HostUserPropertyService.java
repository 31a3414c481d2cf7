/* Host stand-in: entity properties of users (entity id = user id); a user reads and changes only
 * their own, an administrator anyone's. */
package host.users;

import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public class HostUserPropertyService extends EntityPropertyStore implements UserPropertyService {
    private final HostUserManager userManager;
    private final HostGlobalPermissionManager globalPermissionManager;

    public HostUserPropertyService(HostUserManager userManager, HostGlobalPermissionManager globalPermissionManager) {
        this.userManager = userManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    @Override
    protected boolean entityExists(Long entityId) {
        return user(entityId) != null;
    }

    @Override
    protected boolean canView(ApplicationUser user, Long entityId) {
        return canEdit(user, entityId);
    }

    @Override
    protected boolean canEdit(ApplicationUser user, Long entityId) {
        return user != null && (entityId.equals(user.getId())
                || globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
    }

    private ApplicationUser user(Long id) {
        for (ApplicationUser user : userManager.getAllUsers()) {
            if (id.equals(user.getId())) {
                return user;
            }
        }
        return null;
    }
}
