/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.security.JiraAuthenticationContext;

public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    /** The parameters every host template gets: the authentication context, the user and i18n. */
    public static Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
        // Only these four entries; Jira's default map holds many more.
        Map<String, Object> params = new HashMap<>();
        params.put("authcontext", authenticationContext);
        if (authenticationContext != null) {
            params.put("i18n", authenticationContext.getI18nHelper());
            params.put("locale", authenticationContext.getLocale());
            params.put("currentUser", authenticationContext.getLoggedInUser());
        }
        return params;
    }
}
