/* Host stand-in: the OSGi container. It lists the bundles installed in it (the agile add-on's, see host.agile.AgileHost). */
package host.platform;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import org.osgi.framework.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostOsgiContainerManager implements OsgiContainerManager {
    /**
     * Lists only bundles passed to install.
     */
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    public void install(Bundle bundle) {
        bundles.add(bundle);
    }

    @Override
    public Bundle[] getBundles() {
        return bundles.toArray(new Bundle[0]);
    }
}
