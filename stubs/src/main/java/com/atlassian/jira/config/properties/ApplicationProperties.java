/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

import java.util.Locale;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);

    boolean getOption(String key);

    Locale getDefaultLocale();
}
