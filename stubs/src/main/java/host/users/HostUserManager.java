/* Host stand-in: the host's users, looked up by key or (case-insensitive) name, with their passwords. */
package host.users;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostUserManager implements UserManager {
    private final Collection<HostUser> users = new CopyOnWriteArrayList<>();
    private final Map<String, HostUser> byKey = new ConcurrentHashMap<>();
    private final Map<String, HostUser> byName = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    /** Adds a user (replacing one with the same key); a null password means the user cannot log in. */
    public void addUser(HostUser user, String password) {
        HostUser previous = byKey.put(user.getKey(), user);
        if (previous != null) {
            users.remove(previous);
            byName.remove(lower(previous.getName()));
        }
        users.add(user);
        byName.put(lower(user.getName()), user);
        if (password != null) {
            passwords.put(user.getKey(), password);
        } else {
            passwords.remove(user.getKey());
        }
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : byKey.get(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : byName.get(lower(userName));
    }

    /** Every user, in the order they were added. */
    public Collection<ApplicationUser> getAllUsers() {
        return new ArrayList<>(users);
    }

    /** True when a user of that name exists, is active and has exactly that password (HTTP Basic auth). */
    public boolean authenticate(String name, String password) {
        HostUser user = name == null ? null : byName.get(lower(name));
        return user != null && user.isActive() && password != null
                && Objects.equals(passwords.get(user.getKey()), password);
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
