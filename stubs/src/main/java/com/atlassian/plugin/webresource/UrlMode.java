/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public enum UrlMode {
    /**
     * This stub has only ABSOLUTE, unlike the plug-in framework's UrlMode, which also has RELATIVE
     * and AUTO.
     */
    ABSOLUTE
}
