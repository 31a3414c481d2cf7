/* Host stand-in: time zones: the user's own (seed "timeZone") or the default from jira.default.timezone. */
package host.users;

import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

public class HostTimeZoneManager implements TimeZoneManager {
    public static final String DEFAULT_TIMEZONE = "jira.default.timezone";

    private final HostApplicationProperties applicationProperties;
    private final HostUserManager userManager;

    public HostTimeZoneManager(HostApplicationProperties applicationProperties, HostUserManager userManager) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(Auth.currentUser());
    }

    /** The user's own time zone, else the default one; the default one for no user. */
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        if (user != null) {
            ApplicationUser known = user instanceof HostUser ? user : userManager.getUserByKey(user.getKey());
            if (known instanceof HostUser && ((HostUser) known).getTimeZone() != null) {
                return (TimeZone) ((HostUser) known).getTimeZone().clone();
            }
        }
        return getDefaultTimeZone();
    }

    public TimeZone getDefaultTimeZone() {
        String id = applicationProperties.getString(DEFAULT_TIMEZONE);
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }
}
