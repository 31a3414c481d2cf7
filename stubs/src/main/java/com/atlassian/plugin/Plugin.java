/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
