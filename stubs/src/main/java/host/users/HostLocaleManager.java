/* Host stand-in: locales: the user's own (seed "locale") or the host's default locale. */
package host.users;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public class HostLocaleManager implements LocaleManager {
    private final HostApplicationProperties applicationProperties;
    private final HostUserManager userManager;

    public HostLocaleManager(HostApplicationProperties applicationProperties, HostUserManager userManager) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
    }

    @Override
    public Locale getLocaleFor(ApplicationUser user) {
        if (user != null) {
            ApplicationUser known = user instanceof HostUser ? user : userManager.getUserByKey(user.getKey());
            if (known instanceof HostUser && ((HostUser) known).getLocale() != null) {
                return ((HostUser) known).getLocale();
            }
        }
        return applicationProperties.getDefaultLocale();
    }
}
