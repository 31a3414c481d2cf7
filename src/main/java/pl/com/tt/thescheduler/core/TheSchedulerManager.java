/*
 * Starts and stops the plugin's scheduling work inside the Jira plugin lifecycle. Three signals
 * are recorded in a shared, synchronized set: Spring's afterPropertiesSet, SAL's onStart and a
 * PluginEnabledEvent for this plugin's key. Whichever signal completes the set triggers launch,
 * which flushes ActiveObjects, registers the job runner, schedules all jobs and initialises the
 * access tab. destroy unregisters listeners, unschedules jobs and deregisters the runner. The
 * class also answers license and administrator checks, and exposes the last constructed instance
 * statically.
 */
package pl.com.tt.thescheduler.core;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.asyncWorkflowTransitionIssueListeners.AsyncWorkflowTransitionEventListener;
import pl.com.tt.thescheduler.core.listeners.TheSchedulerIssueListener;
import pl.com.tt.thescheduler.core.listeners.TheSchedulerProjectListener;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.jobrunners.JobRunnerService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

/**
 * Exporting as a LifecycleAware service is what lets SAL call onStart; without it
 * LIFECYCLE_AWARE_ON_START never arrives and launch never runs.
 */
@ExportAsService(LifecycleAware.class)
@Component
public class TheSchedulerManager implements LifecycleAware, InitializingBean, DisposableBean {
    private static final Logger LOG = Logger.getLogger(TheSchedulerManager.class.getName());
    /**
     * Used both to filter PluginEnabledEvent in onPluginEnabled and to look up the installed
     * plugin version for the license message.
     */
    private static final String TSP_PLUGIN_KEY = "pl.com.tt.jira.plugin.theschedulerpro";
    private static final String DEFAULT_LICENSE_REGISTRY_KEY = "JIRA";
    private static final String APPLICATION_TYPE = "Jira";
    private static final String PLUGIN_NAME = "The Scheduler Plugin";

    /**
     * Assigned in the constructor, so it is null until Spring builds the bean and afterward holds
     * the latest instance. destroy does not clear it.
     */
    private static TheSchedulerManager instance;

    private final ActiveObjects activeObjects;
    private final PluginLicenseManager licenseManager;
    private final TheSchedulerIssueListener theSchedulerIssueListener;
    private final TheSchedulerProjectListener theSchedulerProjectListener;
    private final AccessManagerService accessManagerService;
    private final JobRunnerService jobRunnerService;
    private final JobScheduler jobScheduler;
    private final EventPublisher eventPublisher;
    private final GlobalPermissionManager globalPermissionManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final GroupManager groupManager;
    private final ProjectRoleManager projectRoleManager;
    private final AsyncWorkflowTransitionEventListener asyncWorkflowTransitionEventListener;

    /**
     * Records which lifecycle events have arrived. It is touched only inside the synchronized
     * isLifecycleReady, so two concurrent arrivals cannot both see the set as complete.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    @Autowired
    private TheSchedulerManager(@ComponentImport PluginLicenseManager licenseManager,
                                @ComponentImport ActiveObjects activeObjects,
                                @ComponentImport EventPublisher eventPublisher,
                                @ComponentImport GlobalPermissionManager globalPermissionManager,
                                @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                @ComponentImport ProjectManager projectManager,
                                @ComponentImport UserManager userManager,
                                @ComponentImport GroupManager groupManager,
                                @ComponentImport ProjectRoleManager projectRoleManager,
                                TheSchedulerIssueListener theSchedulerIssueListener,
                                TheSchedulerProjectListener theSchedulerProjectListener,
                                AccessManagerService accessManagerService,
                                JobRunnerService jobRunnerService,
                                JobScheduler jobScheduler,
                                AsyncWorkflowTransitionEventListener asyncWorkflowTransitionEventListener) {
        this.licenseManager = licenseManager;
        this.activeObjects = activeObjects;
        this.theSchedulerIssueListener = theSchedulerIssueListener;
        this.theSchedulerProjectListener = theSchedulerProjectListener;
        this.eventPublisher = eventPublisher;
        this.globalPermissionManager = globalPermissionManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.accessManagerService = accessManagerService;
        this.jobRunnerService = jobRunnerService;
        this.jobScheduler = jobScheduler;
        this.asyncWorkflowTransitionEventListener = asyncWorkflowTransitionEventListener;
        instance = this;
    }

    public static TheSchedulerManager getInstance() {
        return instance;
    }

    /**
     * Listeners, this manager included, are registered before the event is recorded, so a
     * PluginEnabledEvent published afterward reaches onPluginEnabled.
     */
    @Override
    public void afterPropertiesSet() {
        registerEventListeners();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    /**
     * Events for other plugins are ignored; only the key in TSP_PLUGIN_KEY counts toward startup.
     */
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        if (TSP_PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    /**
     * Listeners are unregistered first, so event delivery to them stops before jobs are
     * unscheduled and the runner is deregistered.
     */
    @Override
    public void destroy() throws Exception {
        LOG.info("Destroying The Scheduler.");
        unregisterEventListeners();
        LOG.info("Unscheduling Scheduled Issues.");
        jobScheduler.unScheduleAllJobs();
        LOG.info("Unregister job runner.");
        jobRunnerService.deRegisterJobRunner();
        LOG.info("Switching off the Quartz Scheduler.");
        printFinalInfo();
    }

    /**
     * Only the call that completes the set launches. The manager then unregisters itself so later
     * plugin-enabled events no longer reach it, while the three other listeners stay registered.
     * An exception from launch is logged and swallowed rather than passed to the lifecycle hook's
     * caller.
     */
    private void onLifecycleEvent(LifecycleEvent event) {
        LOG.info("onLifecycleEvent: " + event);
        if (isLifecycleReady(event)) {
            LOG.info("Got the last lifecycle event... Time to get started!");
            eventPublisher.unregister(this);
            try {
                launch();
            } catch (Exception ex) {
                LOG.error("Unexpected error during launch", ex);
            }
        }
    }

    /**
     * Set.add returns false for a repeat, so a duplicate event never triggers launch twice.
     * Example: AFTER_PROPERTIES_SET gives size 1, false. LIFECYCLE_AWARE_ON_START gives 2, false.
     * PLUGIN_ENABLED gives 3, true. A later PLUGIN_ENABLED adds nothing and returns false. Arrival
     * order does not matter.
     */
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    /**
     * The job runner is registered before any job is scheduled, and the access tab is set up last.
     * An exception at any step skips the remaining steps and is caught in onLifecycleEvent.
     */
    private void launch() throws Exception {
        LOG.info("Scheduling all existing issues...");
        initActiveObjects();
        jobRunnerService.registerJobRunner();
        jobScheduler.scheduleAllJobs();
        LOG.info("Initializing TSP Access Manager");
        accessManagerService.initializeAccessTab();
    }

    /**
     * Returns true only when a license is present and carries no error. A missing license returns
     * false without logging. An error returns false after logging a message for EXPIRED,
     * VERSION_MISMATCH, USER_MISMATCH or TYPE_MISMATCH; any other error type passes through the
     * switch without a message.
     */
    public boolean isLicenseValid() {
        Option<PluginLicense> license = licenseManager.getLicense();
        if (license.isDefined()) {
            if (license.get().getError().isDefined()) {
                LicenseError errorType = license.get().getError().get();
                switch (errorType) {
                    case EXPIRED:
                        LOG.error("Invalid license: Your evaluation license of " + PLUGIN_NAME + " expired. Please use the 'Buy' button to purchase a new license.");
                        break;
                    case VERSION_MISMATCH:
                        LOG.error("Invalid license: Your license for maintenance of " + PLUGIN_NAME +
                                " is not valid for version " + getPluginVersion() + ". Please use the 'Renew' button to renew your " + PLUGIN_NAME + " license.");
                        break;
                    case USER_MISMATCH:
                        // The count is 0 when no host license is found, and the message then asks
                        // for a license for 0 users.
                        int applicationMaximumNumberOfUsers = getLicensedConfluenceUsers();
                        LOG.error("Invalid license: Your Jira installation requires a license for " + applicationMaximumNumberOfUsers +
                                " users. Please get a " + PLUGIN_NAME + " license for " + applicationMaximumNumberOfUsers + " users and try again.");
                        break;
                    case TYPE_MISMATCH:
                        String licenseType = license.get().getLicenseType().name();
                        LOG.error("Invalid license: Your " + PLUGIN_NAME + " license does not match the " + licenseType + " license on this " + APPLICATION_TYPE +
                                " installation. Please get a COMMERCIAL license for " + PLUGIN_NAME + " and try again.");
                        break;
                }
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the host license from the LicenseManager singleton under DEFAULT_LICENSE_REGISTRY_KEY
     * and returns its user count, or 0 when nothing is registered under that key.
     */
    private int getLicensedConfluenceUsers() {
        License confluenceLicense = LicenseManager.getInstance().getLicense(DEFAULT_LICENSE_REGISTRY_KEY);
        if (confluenceLicense == null) {
            return 0;
        } else {
            return confluenceLicense.getUsers();
        }
    }

    /**
     * Chains plugin accessor, plugin, plugin information and version with no null checks, so it
     * depends on a plugin being installed under TSP_PLUGIN_KEY.
     */
    private String getPluginVersion() {
        return ComponentAccessor.getPluginAccessor().getPlugin(TSP_PLUGIN_KEY).getPluginInformation().getVersion();
    }

    public boolean isAdmin() {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser);
    }

    private void initActiveObjects() {
        activeObjects.flushAll();
    }

    /**
     * Registering this manager is how onPluginEnabled receives PluginEnabledEvent. The manager is
     * removed on its own in onLifecycleEvent and again in destroy.
     */
    private void registerEventListeners() {
        eventPublisher.register(this);
        eventPublisher.register(asyncWorkflowTransitionEventListener);
        eventPublisher.register(theSchedulerIssueListener);
        eventPublisher.register(theSchedulerProjectListener);
        LOG.info("The Scheduler Manager registered as event listener.");
    }

    private void unregisterEventListeners() {
        eventPublisher.unregister(this);
        eventPublisher.unregister(asyncWorkflowTransitionEventListener);
        eventPublisher.unregister(theSchedulerIssueListener);
        eventPublisher.unregister(theSchedulerProjectListener);
        LOG.info("The Scheduler Manager unregistered from Event Publisher.");
    }

    /**
     * Prints the closing banner to standard output rather than the log, as the last step of
     * destroy.
     */
    private void printFinalInfo() {
        System.out.println("/-----------------------------------------------------------/");
        System.out.println("/               THE SCHEDULER PLUGIN MESSAGE                /");
        System.out.println("/                                                           /");
        System.out.println("/           The Scheduler destroyed successfully.           /");
        System.out.println("/                                                           /");
        System.out.println("/-----------------------------------------------------------/");
    }

    /**
     * The number of constants sets how many distinct events isLifecycleReady waits for, so adding
     * a constant adds a required startup signal.
     */
    enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }
}
