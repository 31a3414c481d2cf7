/*
 * Fetches the Jira Software sprint services from that application's OSGi bundle on first use and
 * caches them as reflection wrappers. Either getter calls refreshServiceCache when its wrapper is
 * missing. The refresh finds the bundle by symbolic name, looks up a Spring ApplicationContext
 * service matching the configured filter, takes two beans by their configured names and stores
 * both wrappers. A bundle listener empties the cache when the bundle stops, so the next getter
 * call rebuilds it. The getters and the listener all lock on the container instance, so the shared
 * map is only touched under that lock.
 */
package pl.com.tt.thescheduler.external.software;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.external.InvalidJiraServiceException;

@Component
public class JiraSoftwareServiceContainer {

    private static final Logger log = LoggerFactory.getLogger(JiraSoftwareServiceContainer.class);

    /**
     * Matched exactly against each installed bundle's symbolic name to pick the Jira Software
     * bundle.
     */
    private final String bundleSymbolicName;

    /**
     * OSGi filter string that selects the bundle's ApplicationContext service; a malformed value
     * surfaces as InvalidJiraServiceException during refresh.
     */
    private final String osgiServiceFilter;

    private final String sprintManagerBeanName;

    private final String sprintQueryServiceBeanName;

    /**
     * Keyed by the wrapper class name; both entries are written by each successful refresh, and
     * the map is emptied when the bundle stops.
     */
    private Map<String, Object> servicesCache = new HashMap<>();

    @Autowired
    public JiraSoftwareServiceContainer(
            @Value("${thescheduler.external.software.bundle-symbolic-name}") final String bundleSymbolicName,
            @Value("${thescheduler.external.software.osgi-service-filter}") final String osgiServiceFilter,
            @Value("${thescheduler.external.software.sprintmanager.service-bean-name}") final String sprintManagerBeanName,
            @Value("${thescheduler.external.software.sprintqueryservice.service-bean-name}") final String sprintQueryServiceBeanName) {
        this.bundleSymbolicName = bundleSymbolicName;
        this.osgiServiceFilter = osgiServiceFilter;
        this.sprintManagerBeanName = sprintManagerBeanName;
        this.sprintQueryServiceBeanName = sprintQueryServiceBeanName;
    }

    /**
     * A missing entry triggers a full refresh, so any failure there propagates to the caller as
     * InvalidJiraServiceException.
     */
    public synchronized SprintManagerWrapper getSprintManagerWrapper() {
        if (!servicesCache.containsKey(SprintManagerWrapper.class.getName())) {
            refreshServiceCache();
        }
        return (SprintManagerWrapper) servicesCache.get(SprintManagerWrapper.class.getName());
    }

    public synchronized SprintQueryServiceWrapper getSprintQueryServiceWrapper() {
        if (!servicesCache.containsKey(SprintQueryServiceWrapper.class.getName())) {
            refreshServiceCache();
        }
        return (SprintQueryServiceWrapper) servicesCache.get(SprintQueryServiceWrapper.class.getName());
    }

    private void refreshServiceCache() {
        // Refresh fails fast if Jira does not expose the OSGi container manager.
        final OsgiContainerManager osgiContainerManager = ComponentAccessor.getComponentOfType(OsgiContainerManager.class);
        if (osgiContainerManager == null) {
            throw new InvalidJiraServiceException("OsgiContainerManager not found!");
        }
        // Calling equals on the configured name means bundles with a null symbolic name are
        // skipped rather than failing; if several match, the first listed wins.
        final Bundle greenhopperBundle = Arrays.stream(osgiContainerManager.getBundles())
                .filter(bundle -> bundleSymbolicName.equals(bundle.getSymbolicName()))
                .findFirst()
                .orElseThrow(() -> new InvalidJiraServiceException("Jira Software OSGi bundle not found!"));
        final BundleContext greenhopperBundleContext = greenhopperBundle.getBundleContext();
        final Collection<ServiceReference<ApplicationContext>> refs;
        try {
            refs = greenhopperBundleContext.getServiceReferences(ApplicationContext.class, osgiServiceFilter);
        } catch (InvalidSyntaxException ex) {
            throw new InvalidJiraServiceException("Error while reading Jira Software OSGi service references!", ex);
        }
        // Only the first matching reference is used; an empty result is treated as Jira Software
        // being unavailable.
        final ServiceReference<ApplicationContext> serviceReference = refs.stream()
                .findFirst()
                .orElseThrow(() -> new InvalidJiraServiceException("Cannot find Jira Software OSGi service reference!"));
        final ApplicationContext applicationContext = greenhopperBundleContext.getService(serviceReference);
        // Cleared first so that entries from an earlier application context are dropped before the
        // new wrappers are stored.
        servicesCache.clear();
        servicesCache.put(
                SprintManagerWrapper.class.getName(),
                new SprintManagerWrapper(applicationContext.getBean(sprintManagerBeanName))
        );
        servicesCache.put(
                SprintQueryServiceWrapper.class.getName(),
                new SprintQueryServiceWrapper(applicationContext.getBean(sprintQueryServiceBeanName))
        );
        // Cached services become stale once the Jira Software bundle is stopping
        greenhopperBundleContext.addBundleListener(new BundleListener() {
            @Override
            public void bundleChanged(final BundleEvent bundleEvent) {
                // Only STOPPING events matter; the lock is the container itself, the same monitor
                // the synchronized getters hold, because the HashMap is not safe for concurrent
                // use.
                if (bundleEvent.getType() == BundleEvent.STOPPING) {
                    synchronized (JiraSoftwareServiceContainer.this) {
                        servicesCache.clear();
                    }
                }
            }
        });
    }
}
