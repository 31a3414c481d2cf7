/* Host stand-in: the user that the current request or job runs as. */
package host.users;

import com.atlassian.jira.user.ApplicationUser;

public final class Auth {
    private static final ThreadLocal<ApplicationUser> CURRENT = new ThreadLocal<>();

    private Auth() {
    }

    public static void setCurrentUser(ApplicationUser user) {
        if (user == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(user);
        }
    }

    public static ApplicationUser currentUser() {
        return CURRENT.get();
    }
}
