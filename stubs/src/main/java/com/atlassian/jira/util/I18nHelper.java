/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {
    String getText(String key);

    /** The text for key with {0}, {1}, ... replaced by the parameters. */
    String getText(String key, Object... parameters);

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
