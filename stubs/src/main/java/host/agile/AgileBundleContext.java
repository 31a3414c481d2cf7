/*
 * Host stand-in: the agile add-on bundle's context. It holds the services the bundle registers (each
 * with its properties, "objectClass" among them) and finds them with OSGi filters (FrameworkUtil's
 * own filter), and it tells its bundle listeners about the bundle's changes. Only what the plug-in
 * and the stand-in use is implemented.
 */
package host.agile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Imitates an OSGi BundleContext that holds only the services its one bundle registers and passes
 * that bundle's events to its listeners.
 */
public class AgileBundleContext implements BundleContext {
    private final AgileBundle bundle;
    private final List<Reference<?>> services = new CopyOnWriteArrayList<>();
    private final List<BundleListener> bundleListeners = new CopyOnWriteArrayList<>();
    private long nextServiceId = 1;

    AgileBundleContext(AgileBundle bundle) {
        this.bundle = bundle;
    }

    /** Registers a service of the bundle under its type's name, with the given properties. */
    public synchronized <S> ServiceReference<S> register(Class<S> type, S service, Map<String, Object> properties) {
        Map<String, Object> all = new LinkedHashMap<>(properties);
        all.put(Constants.OBJECTCLASS, new String[]{type.getName()});
        all.put(Constants.SERVICE_ID, nextServiceId++);
        Reference<S> reference = new Reference<>(service, all);
        services.add(reference);
        return reference;
    }

    List<Reference<?>> references() {
        return services;
    }

    void fire(BundleEvent event) {
        for (BundleListener listener : bundleListeners) {
            listener.bundleChanged(event);
        }
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    /** The references registered under the class's name that the filter (null: any) matches. */
    @Override
    @SuppressWarnings("unchecked")
    public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
        List<ServiceReference<S>> found = new ArrayList<>();
        for (ServiceReference<?> reference : find(clazz.getName(), filter)) {
            found.add((ServiceReference<S>) reference);
        }
        return found;
    }

    @Override
    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        List<ServiceReference<?>> found = find(clazz, filter);
        return found.isEmpty() ? null : found.toArray(new ServiceReference<?>[0]);
    }

    @Override
    public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return getServiceReferences(clazz, filter);
    }

    @Override
    public ServiceReference<?> getServiceReference(String clazz) {
        try {
            List<ServiceReference<?>> found = find(clazz, null);
            // The first registered match is returned, ignoring service.ranking, where OSGi prefers
            // the highest ranking before the lowest service id.
            return found.isEmpty() ? null : found.get(0);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        return (ServiceReference<S>) getServiceReference(clazz.getName());
    }

    private List<ServiceReference<?>> find(String clazz, String filter) throws InvalidSyntaxException {
        Filter parsed = filter == null ? null : FrameworkUtil.createFilter(filter);
        List<ServiceReference<?>> found = new ArrayList<>();
        // Only this bundle's own services are searched, not a framework-wide registry as in OSGi.
        for (Reference<?> reference : services) {
            boolean ofClass = clazz == null || Arrays.asList((String[]) reference.properties.get(Constants.OBJECTCLASS)).contains(clazz);
            if (ofClass && (parsed == null || parsed.matches(reference.properties))) {
                found.add(reference);
            }
        }
        return found;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <S> S getService(ServiceReference<S> reference) {
        return services.contains(reference) ? ((Reference<S>) reference).service : null;
    }

    @Override
    public boolean ungetService(ServiceReference<?> reference) {
        // No use count is kept, so this is true for any registered reference, where OSGi gives
        // false once the count is already zero.
        return services.contains(reference);
    }

    @Override
    public void addBundleListener(BundleListener listener) {
        bundleListeners.add(listener);
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
        bundleListeners.remove(listener);
    }

    @Override
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        return FrameworkUtil.createFilter(filter);
    }

    /** A registered service and its properties. */
    private final class Reference<S> implements ServiceReference<S> {
        private final S service;
        private final Map<String, Object> properties;

        Reference(S service, Map<String, Object> properties) {
            this.service = service;
            this.properties = properties;
        }

        @Override
        public Object getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public String[] getPropertyKeys() {
            return properties.keySet().toArray(new String[0]);
        }

        @Override
        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public Bundle[] getUsingBundles() {
            // Always null here, where OSGi lists the bundles currently using the service.
            return null;
        }

        @Override
        public boolean isAssignableTo(Bundle other, String className) {
            // Always true here, where OSGi checks that both bundles get the class's package from
            // the same source.
            return true;
        }

        @Override
        public int compareTo(Object other) {
            // Orders by service id alone, a lower id ranking greater, where OSGi compares
            // service.ranking first.
            return Long.compare((Long) ((ServiceReference<?>) other).getProperty(Constants.SERVICE_ID),
                    (Long) properties.get(Constants.SERVICE_ID));
        }
    }

    // ---- not used by the plug-in

    @Override
    public String getProperty(String key) {
        // Each method from here down throws UnsupportedOperationException instead of acting as
        // OSGi specifies.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle installBundle(String location, InputStream input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle installBundle(String location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBundle(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle[] getBundles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addServiceListener(ServiceListener listener, String filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addFrameworkListener(FrameworkListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFrameworkListener(FrameworkListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory, Dictionary<String, ?> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDataFile(String filename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBundle(String location) {
        throw new UnsupportedOperationException();
    }
}
