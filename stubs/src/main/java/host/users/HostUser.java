/* Host stand-in: a user of the host, read from the seed's "users" section. */
package host.users;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class HostUser implements ApplicationUser {
    private final Long id;
    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;
    private final TimeZone timeZone;
    private final Locale locale;

    public HostUser(Long id, String key, String name, String displayName, String emailAddress, boolean active,
                    TimeZone timeZone, Locale locale) {
        this.id = id;
        this.key = Objects.requireNonNull(key);
        this.name = name != null ? name : key;
        this.displayName = displayName != null ? displayName : this.name;
        this.emailAddress = emailAddress;
        this.active = active;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** The user's own time zone, or null to use the host's default. */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The user's own locale, or null to use the host's default. */
    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}
