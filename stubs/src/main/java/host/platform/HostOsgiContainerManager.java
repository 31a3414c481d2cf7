/* Host stand-in: the OSGi container. No other add-on's bundle is installed. */
package host.platform;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import org.osgi.framework.Bundle;

public class HostOsgiContainerManager implements OsgiContainerManager {
    @Override
    public Bundle[] getBundles() {
        return new Bundle[0];
    }
}
