/*
 * Host stand-in: the launcher. It does the host's part of loading the plug-in: reads the descriptor
 * and the seed data, starts the host's in-memory services, builds the plug-in's Spring context, runs
 * the data upgrades, gives the plug-in its start signals and serves it over HTTP on localhost.
 */
package host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.google.gson.JsonObject;
import host.agile.AgileHost;
import host.ao.HostActiveObjects;
import host.users.HostApplicationProperties;
import host.issues.IssuesHost;
import host.issues.Search;
import host.platform.PlatformHost;
import host.projects.ProjectsHost;
import host.users.UsersHost;
import net.java.ao.RawEntity;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Path;

/**
 * Host services go into the plug-in's one Spring context as plain singletons and are found through
 * ComponentAccessor. The host instead keeps them apart and hands them to the plug-in through OSGi.
 */
public class HostLauncher implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(HostLauncher.class);
    private static final String PLUGIN_PACKAGE = "pl.com.tt.thescheduler";
    private static final String PLUGIN_PROPERTIES = "classpath:thescheduler.properties";
    private static final String FILE_DATABASE = "jdbc:hsqldb:file:";

    public final Descriptor descriptor;
    public final AnnotationConfigApplicationContext context;
    public final HostActiveObjects activeObjects;
    /** The plug-in's module objects that the host built from the descriptor, by class. */
    public final Map<Class<?>, Object> modules = new LinkedHashMap<>();
    private final List<Object> services = new ArrayList<>();
    private HttpHost http;

    /** Starts the host and the plug-in on the given database; the plug-in is launched when this returns. */
    public HostLauncher(String jdbcUrl) throws Exception {
        descriptor = Descriptor.load();
        JsonObject seed = Seed.load();
        services.addAll(PlatformHost.start(seed));
        services.addAll(UsersHost.start(seed));
        services.addAll(ProjectsHost.start(seed));
        // On a file database the host keeps its last issue id and numbers beside it, so that no launch hands one out again.
        services.addAll(IssuesHost.start(seed, jdbcUrl.startsWith(FILE_DATABASE)
                ? java.nio.file.Paths.get(jdbcUrl.substring(FILE_DATABASE.length()).split(";")[0] + ".issues") : null));
        AgileHost.start(seed, services);
        activeObjects = new HostActiveObjects(jdbcUrl);
        services.add(activeObjects);
        for (Object service : services) {
            registerComponent(service);
        }

        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource(PLUGIN_PROPERTIES));
        for (Object service : services) {
            context.getBeanFactory().registerSingleton(service.getClass().getName(), service);
        }
        context.scan(PLUGIN_PACKAGE);
        context.refresh();

        for (Class<?> resource : scan(Path.class)) {
            createModule(resource);
        }
        Search search = (Search) ComponentAccessor.getComponent(SearchService.class);
        for (Map.Entry<String, String> function : descriptor.jqlFunctions.entrySet()) {
            search.registerFunction(function.getKey(), (AbstractJqlFunction) createModule(Class.forName(function.getValue())));
        }
        for (String className : descriptor.ownershipTransferHandlers) {
            createModule(Class.forName(className));
        }
        for (Descriptor.PanelModule panel : descriptor.panels.values()) {
            for (String className : new String[]{panel.className, panel.contextProvider, panel.condition}) {
                if (className != null && !className.isEmpty()) {
                    createModule(Class.forName(className));
                }
            }
        }

        upgradeData(activeObjects);
        signalStart();
        log.info("The plug-in {} {} is enabled", descriptor.pluginKey, descriptor.version);
    }

    /** Upgrades the given database to the descriptor's entities with its upgrade tasks, as the host does at start. */
    public void upgradeData(HostActiveObjects database) throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String className : descriptor.entities) {
            entities.add(entityClass(className));
        }
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String className : descriptor.upgradeTasks) {
            tasks.add((ActiveObjectsUpgradeTask) createModule(Class.forName(className)));
        }
        database.upgrade(entities, tasks);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>> entityClass(String className) throws ClassNotFoundException {
        return (Class<? extends RawEntity<?>>) Class.forName(className);
    }

    /** The host's start signals: SAL's onStart for the exported LifecycleAware services, then the plug-in enabled event. */
    private void signalStart() {
        for (LifecycleAware lifecycleAware : context.getBeansOfType(LifecycleAware.class).values()) {
            lifecycleAware.onStart();
        }
        PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
        ComponentAccessor.getComponent(EventPublisher.class)
                .publish(new PluginEnabledEvent(pluginAccessor.getPlugin(descriptor.pluginKey)));
    }

    /** Builds a module class the way the host does: autowired from the plug-in's context. */
    public Object createModule(Class<?> moduleClass) {
        // One instance per class is kept and shared by every descriptor entry that names that
        // class. The host builds one instance for each module descriptor instead.
        return modules.computeIfAbsent(moduleClass, type -> context.getAutowireCapableBeanFactory().createBean(type));
    }

    public <T> T module(Class<T> moduleClass) {
        return moduleClass.cast(createModule(moduleClass));
    }

    private Set<Class<?>> scan(Class<? extends java.lang.annotation.Annotation> annotation) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (var definition : scanner.findCandidateComponents(PLUGIN_PACKAGE)) {
            classes.add(Class.forName(definition.getBeanClassName()));
        }
        return classes;
    }

    /** Registers a host service under its class and every interface and superclass it has. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerComponent(Object service) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> type = service.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            types.add(type);
            collectInterfaces(type, types);
        }
        for (Class type : types) {
            ComponentAccessor.register(type, service);
        }
    }

    private static void collectInterfaces(Class<?> type, Set<Class<?>> into) {
        for (Class<?> anInterface : type.getInterfaces()) {
            if (into.add(anInterface)) {
                collectInterfaces(anInterface, into);
            }
        }
    }

    /** The plug-in's REST resources, as built from the descriptor. */
    public List<Object> restResources() {
        List<Object> resources = new ArrayList<>();
        for (Object module : modules.values()) {
            if (module.getClass().isAnnotationPresent(Path.class)) {
                resources.add(module);
            }
        }
        return resources;
    }

    public HttpHost serve(int port) throws Exception {
        // This overwrites the host's configured base URL with the local address that the server is
        // bound to.
        http = new HttpHost(this, port);
        ((HostApplicationProperties) ComponentAccessor.getApplicationProperties())
                .setString("jira.baseurl", "http://localhost:" + http.port());
        return http;
    }

    @Override
    public void close() {
        if (http != null) {
            http.stop();
        }
        context.close();
        PlatformHost.shutdown(services);
        activeObjects.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("thescheduler.port", System.getenv().getOrDefault("THESCHEDULER_PORT", "2990")));
        String database = System.getProperty("thescheduler.db", "data/db/thescheduler");
        HostLauncher launcher = new HostLauncher(FILE_DATABASE + database + ";shutdown=true");
        launcher.serve(port);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close, "host-shutdown"));
        System.out.println("The Scheduler is running at http://localhost:" + port
                + "/rest" + launcher.descriptor.restPath + "/" + launcher.descriptor.restVersion + "/project (Ctrl-C stops it)");
    }
}
