/* Host stand-in: web resource URLs. The base URL is the application property jira.baseurl; static resources are under /s. */
package host.platform;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

public class HostWebResourceUrlProvider implements WebResourceUrlProvider {
    private static final String DEFAULT_BASE_URL = "http://localhost:2990";

    @Override
    public String getBaseUrl() {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        String baseUrl = properties == null ? null : properties.getString("jira.baseurl");
        if (baseUrl == null || baseUrl.isBlank()) {
            baseUrl = DEFAULT_BASE_URL;
        }
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // Ignores urlMode and always gives the absolute URL, where the host gives a relative one
        // for RELATIVE.
        return getBaseUrl();
    }

    public String getStaticResourcePrefix(UrlMode urlMode) {
        return getBaseUrl() + "/s";
    }

    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        return getStaticResourcePrefix(urlMode) + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }
}
