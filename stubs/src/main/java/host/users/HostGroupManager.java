/* Host stand-in: groups and their members (user keys), group names compared case-insensitively. */
package host.users;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostGroupManager implements GroupManager {
    /** Lower-case group name to group, in insertion order of the seed. */
    private final Map<String, HostGroup> groups = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    /** Lower-case group name to the keys of its members. */
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    public synchronized void addGroup(String name, Collection<String> memberKeys) {
        String id = lower(name);
        if (groups.putIfAbsent(id, new HostGroup(name)) == null) {
            order.add(id);
        }
        Set<String> keys = members.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        keys.addAll(memberKeys);
    }

    @Override
    public Group getGroup(String groupName) {
        return groupName == null ? null : groups.get(lower(groupName));
    }

    @Override
    public boolean groupExists(String groupName) {
        return getGroup(groupName) != null;
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        if (user == null || groupName == null) {
            return false;
        }
        Set<String> keys = members.get(lower(groupName));
        return keys != null && keys.contains(user.getKey());
    }

    @Override
    public synchronized Collection<String> getGroupNamesForUser(ApplicationUser user) {
        List<String> names = new ArrayList<>();
        if (user != null) {
            for (String id : order) {
                if (members.get(id).contains(user.getKey())) {
                    names.add(groups.get(id).getName());
                }
            }
        }
        return names;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
