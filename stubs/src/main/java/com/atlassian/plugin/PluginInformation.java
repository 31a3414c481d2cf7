/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin;

/** Descriptive data of an installed plug-in. */
public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
