/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

import java.util.Objects;

/** Published when a plug-in has been enabled. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
