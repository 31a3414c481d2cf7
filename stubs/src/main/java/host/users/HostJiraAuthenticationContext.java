/* Host stand-in: the logged-in user (the thread-local in Auth), with the user's locale and the i18n texts. */
package host.users;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

public class HostJiraAuthenticationContext implements JiraAuthenticationContext {
    private final HostLocaleManager localeManager;
    private final HostI18nHelper i18nHelper;

    public HostJiraAuthenticationContext(HostLocaleManager localeManager, HostI18nHelper i18nHelper) {
        this.localeManager = localeManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return Auth.currentUser();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        Auth.setCurrentUser(user);
    }

    public boolean isLoggedInUser() {
        return Auth.currentUser() != null;
    }

    @Override
    public Locale getLocale() {
        return localeManager.getLocaleFor(Auth.currentUser());
    }

    @Override
    public I18nHelper getI18nHelper() {
        // Jira gives a helper for the logged-in user's locale, but here the one shared helper
        // comes back for every user.
        return i18nHelper.getInstance(Auth.currentUser());
    }
}
