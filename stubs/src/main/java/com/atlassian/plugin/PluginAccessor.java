/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin;

import java.io.InputStream;

public interface PluginAccessor {
    /** The installed plug-in with this key, or null. */
    Plugin getPlugin(String key);

    /** A resource from the plug-ins' class path, or null. */
    InputStream getDynamicResourceAsStream(String resourcePath);
}
