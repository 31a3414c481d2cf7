/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
