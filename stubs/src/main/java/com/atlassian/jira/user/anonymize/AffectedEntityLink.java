/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import java.net.URI;

public class AffectedEntityLink {
    private final URI uri;
    private final String labelKey;

    public AffectedEntityLink(URI uri, String labelKey) {
        this.uri = uri;
        this.labelKey = labelKey;
    }

    public URI getUri() {
        return uri;
    }

    public String getLabelKey() {
        return labelKey;
    }

    @Override
    public String toString() {
        return labelKey + " -> " + uri;
    }
}
