/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin.osgi.container;

import org.osgi.framework.Bundle;

public interface OsgiContainerManager {
    Bundle[] getBundles();
}
