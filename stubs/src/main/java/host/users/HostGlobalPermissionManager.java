/* Host stand-in: global permissions (ADMINISTER, SYSTEM_ADMIN, ...) from the seed's "globalPermissions" grants:
 * "group:<name>", "user:<key>" and "anyone". Holders of SYSTEM_ADMIN also hold ADMINISTER; inactive users hold none. */
package host.users;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostGlobalPermissionManager implements GlobalPermissionManager {
    private static final String ADMINISTER = GlobalPermissionKey.ADMINISTER.getKey();
    private static final String SYSTEM_ADMIN = "SYSTEM_ADMIN";

    private final HostGroupManager groupManager;
    private final Map<String, List<String>> grants = new ConcurrentHashMap<>();

    public HostGlobalPermissionManager(HostGroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void addGrant(String permissionKey, String grant) {
        grants.computeIfAbsent(permissionKey, k -> new CopyOnWriteArrayList<>()).add(grant);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        if (permission == null || (user != null && !user.isActive())) {
            return false;
        }
        if (holds(permission.getKey(), user)) {
            return true;
        }
        return ADMINISTER.equals(permission.getKey()) && holds(SYSTEM_ADMIN, user);
    }

    private boolean holds(String permissionKey, ApplicationUser user) {
        // Jira grants global permissions to groups, and some of them to anyone; the user: grant
        // exists only in this stub.
        for (String grant : grants.getOrDefault(permissionKey, List.of())) {
            if ("anyone".equals(grant)) {
                return true;
            }
            if (user == null) {
                continue;
            }
            if (grant.startsWith("user:") && user.getKey().equals(grant.substring(5))) {
                return true;
            }
            if (grant.startsWith("group:") && groupManager.isUserInGroup(user, grant.substring(6))) {
                return true;
            }
        }
        return false;
    }
}
