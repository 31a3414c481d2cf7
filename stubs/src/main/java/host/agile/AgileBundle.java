/*
 * Host stand-in: the agile add-on's OSGi bundle, as the host's OSGi container lists it. It is active
 * from the start; stop() tells the bundle listeners STOPPING then STOPPED, start() STARTING then
 * STARTED. Only what the plug-in and the stand-in use is implemented.
 */
package host.agile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Imitates the OSGi Bundle of the agile add-on, whose start and stop change its state and fire
 * bundle events through its own context.
 */
public class AgileBundle implements Bundle {
    private final long id;
    private final String symbolicName;
    private final Version version;
    private final AgileBundleContext context;
    private volatile int state = ACTIVE;

    public AgileBundle(long id, String symbolicName, String version) {
        this.id = id;
        this.symbolicName = symbolicName;
        this.version = Version.parseVersion(version);
        this.context = new AgileBundleContext(this);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void start(int options) {
        // The options are ignored here, whereas an OSGi framework honours flags such as
        // START_TRANSIENT.
        start();
    }

    @Override
    public void start() {
        if (state != ACTIVE) {
            state = STARTING;
            context.fire(new BundleEvent(BundleEvent.STARTING, this));
            state = ACTIVE;
            context.fire(new BundleEvent(BundleEvent.STARTED, this));
        }
    }

    @Override
    public void stop(int options) {
        // The options are ignored here, unlike OSGi, which honours STOP_TRANSIENT.
        stop();
    }

    @Override
    public void stop() {
        if (state == ACTIVE) {
            state = STOPPING;
            context.fire(new BundleEvent(BundleEvent.STOPPING, this));
            state = RESOLVED;
            context.fire(new BundleEvent(BundleEvent.STOPPED, this));
        }
    }

    @Override
    public long getBundleId() {
        return id;
    }

    @Override
    public String getSymbolicName() {
        return symbolicName;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public Dictionary<String, String> getHeaders() {
        // Only these two headers are given, where OSGi returns every manifest header.
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Bundle-SymbolicName", symbolicName);
        headers.put("Bundle-Version", version.toString());
        return headers;
    }

    @Override
    public Dictionary<String, String> getHeaders(String locale) {
        return getHeaders();
    }

    @Override
    public String getLocation() {
        return "host:" + symbolicName;
    }

    /** The bundle's context while it is active (or starting or stopping), else null, as OSGi says. */
    @Override
    public BundleContext getBundleContext() {
        return (state & (ACTIVE | STARTING | STOPPING)) != 0 ? context : null;
    }

    @Override
    public ServiceReference<?>[] getRegisteredServices() {
        // An empty array comes back when nothing is registered, where OSGi gives null.
        return context.references().toArray(new ServiceReference<?>[0]);
    }

    @Override
    public int compareTo(Bundle other) {
        return Long.compare(id, other.getBundleId());
    }

    @Override
    public String toString() {
        return symbolicName + " " + version + " [" + id + "]";
    }

    // ---- not used by the plug-in

    @Override
    public void update(InputStream input) {
        // Each method from here down throws UnsupportedOperationException instead of doing what
        // the OSGi interface specifies.
        throw new UnsupportedOperationException();
    }

    @Override
    public void update() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstall() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServiceReference<?>[] getServicesInUse() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(Object permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getResource(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> loadClass(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<URL> getResources(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> getEntryPaths(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getEntry(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLastModified() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(int signersType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <A> A adapt(Class<A> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDataFile(String filename) {
        throw new UnsupportedOperationException();
    }
}
