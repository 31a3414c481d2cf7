/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
    /** The host's base URL (context path). */
    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);
}
