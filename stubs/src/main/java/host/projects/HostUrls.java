/* Host stand-in: the base URL put in front of icon paths. */
package host.projects;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

final class HostUrls {
    private HostUrls() {
    }

    static String complete(String path) {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        String base = properties == null ? null : properties.getString("jira.baseurl");
        if (base == null) {
            base = "http://localhost:2990";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
    }

    static String slug(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]+", "");
    }
}
