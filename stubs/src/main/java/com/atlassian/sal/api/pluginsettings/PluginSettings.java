/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.sal.api.pluginsettings;

/** A key/value store; values are Strings, Lists of Strings, Maps of Strings or Properties. */
public interface PluginSettings {
    Object get(String key);

    /** Stores the value (null removes it) and returns the previous one. */
    Object put(String key, Object value);

    /** Removes the value and returns it. */
    Object remove(String key);
}
