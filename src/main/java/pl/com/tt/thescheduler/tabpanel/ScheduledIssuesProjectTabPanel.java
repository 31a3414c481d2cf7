/*
 * Renders a project tab web panel that either lists scheduled issues or shows one scheduled job,
 * and the scheduledJobId request parameter decides which. getHtml builds one shared Velocity
 * parameter map holding the user's permission flags, the license state and project details. It
 * then picks one of three Velocity templates: the list view, the job view or the shared error
 * page. The list view embeds HTML produced from a Soy template through scheduledIssueTable and
 * renderSoyTemplate. Exceptions inside getHtml's main block are logged and turned into the error
 * page instead of propagating.
 */
package pl.com.tt.thescheduler.tabpanel;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.velocity.VelocityManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.tools.generic.EscapeTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.UrlService;

public class ScheduledIssuesProjectTabPanel implements WebPanel {

    private static final Logger log = LoggerFactory.getLogger(ScheduledIssuesProjectTabPanel.class);
    private static final String AUI_EXPERIMENTAL_TOOLTIPS_RESOURCE = "com.atlassian.auiplugin:aui-experimental-tooltips";
    /**
     * MODULE_KEY and SI_TABLE_TEMPLATE_NAME together identify the Soy template that
     * scheduledIssueTable renders.
     */
    private static final String MODULE_KEY = "pl.com.tt.jira.plugin.theschedulerpro:soy-resources";
    private static final String SI_TABLE_TEMPLATE_NAME = "TheScheduler.Templates.ScheduledIssueTable.scheduledIssueTable";

    private AccessManagerService accessManagerService;
    
    private TheSchedulerManager theSchedulerManager;

    private ScheduledJobService scheduledJobService;

    private ScheduledIssueService scheduledIssueService;

    private JiraAuthenticationContext jiraAuthenticationContext;
    private PermissionManager permissionManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private SoyTemplateRenderer soyTemplateRenderer;
    private VelocityManager velocityManager;
    /**
     * Used both to build the error messages and, under the key "i18n", by the templates.
     */
    private I18nHelper i18n;
    private final PermissionService permissionService;
    private final UrlService urlService;


    @Autowired
    public ScheduledIssuesProjectTabPanel(@ComponentImport PageBuilderService pbs,
                                          @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                          @ComponentImport PermissionManager permissionManager,
                                          @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                          @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                                          @ComponentImport VelocityManager velocityManager,
                                          I18nHelper i18n,
                                          AccessManagerService accessManagerService,
                                          TheSchedulerManager theSchedulerManager,
                                          ScheduledJobService scheduledJobService,
                                          ScheduledIssueService scheduledIssueService,
                                          PermissionService permissionService,
                                          UrlService urlService
    ) {
        super();
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionManager = permissionManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.velocityManager = velocityManager;
        this.i18n = i18n;
        this.accessManagerService = accessManagerService;
        this.theSchedulerManager = theSchedulerManager;
        this.scheduledJobService = scheduledJobService;
        this.scheduledIssueService = scheduledIssueService;
        this.permissionService = permissionService;
        this.urlService = urlService;
        // Requires the AUI tooltip resource through the page builder's assembler; this runs once,
        // when the panel object is constructed, not on each getHtml call.
        pbs.assembler().resources().requireWebResource(AUI_EXPERIMENTAL_TOOLTIPS_RESOURCE);
    }

    /**
     * Package-private; true when the user holds Administer Projects in this project, and passed to
     * templates as hasProjectAdminPermission.
     */
    boolean hasProjectAdminPermission(ApplicationUser user, Project project) {
        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }

    /**
     * True when the user may create issues in the project; passed to templates as
     * hasCreateIssuePermission.
     */
    public boolean hasCreateIssuePermission(ApplicationUser user, Project project) {
        return permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user);
    }

    /**
     * Renders the table with the Jira base URL as contextPath and an empty scheduledIssues list,
     * so the returned HTML has no rows; only the list view uses it.
     */
    private String scheduledIssueTable() {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("contextPath", webResourceUrlProvider.getBaseUrl());
        dataMap.put("scheduledIssues", Collections.emptyList());
        return renderSoyTemplate(SI_TABLE_TEMPLATE_NAME, dataMap);
    }

    @VisibleForTesting
    String renderSoyTemplate(String templateName, Map<String, Object> dataMap) {
        StringBuilder renderedResult = new StringBuilder();
        try {
            soyTemplateRenderer.render(renderedResult, MODULE_KEY, templateName, dataMap, dataMap);
        } catch (SoyException e) {
            log.warn("Caught exception when rendering '{}' template", templateName, e);
        }
        return renderedResult.toString();
    }

    public String getHtml(Map<String, Object> context) {
        // Starts from Jira's default Velocity parameters for the current user; every branch, the
        // error pages included, renders with this same map.
        final Map<String, Object> velocityParams = JiraVelocityUtils.getDefaultVelocityParams(jiraAuthenticationContext);

        // Everything below runs inside one catch-all, so a missing context entry, a failed cast or
        // a service error becomes the generic exception page.
        try {
            // The project is taken from the panel context and dereferenced for its id and name, so
            // a context without a project ends in the catch-all.
            Project project = (Project) context.get("project");

            final ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();

            boolean hasProjectAdminPermission = hasProjectAdminPermission(loggedInUser, project);
            boolean hasCreateIssuePermission = hasCreateIssuePermission(loggedInUser, project);

            velocityParams.put("i18n", i18n);
            velocityParams.put("htmlParser", new EscapeTool());
            velocityParams.put("loggedInUser", loggedInUser);
            velocityParams.put("projectId", project.getId().toString());
            velocityParams.put("projectName", project.getName());
            velocityParams.put("hasProjectAdminPermission", hasProjectAdminPermission);
            velocityParams.put("hasCreateIssuePermission", hasCreateIssuePermission);
            velocityParams.put("createScheduledIssueDocumentationLink", urlService.getCreateScheduledIssueDocumentationLink());
            // hasSIPermissions is true when the access service returns any project for this user;
            // the current project need not be among them.
            Collection<Project> projects = accessManagerService.getProjectsWithCreateIssueAndSIPermission(jiraAuthenticationContext.getLoggedInUser());

            velocityParams.put("hasSIPermissions", !projects.isEmpty());
            velocityParams.put("hasValidLicense", theSchedulerManager.isLicenseValid());
            JiraHelper jiraHelper = (JiraHelper) context.get("helper");
            // A present parameter selects the single job view and an absent one selects the list
            // view.
            String scheduledJobId = jiraHelper.getRequest().getParameter("scheduledJobId");
            if (scheduledJobId != null) {
                ScheduledJob scheduledJob = null;
                // A non-numeric id such as "abc" throws NumberFormatException, which is logged and
                // leaves scheduledJob null, so it falls through to the not-in-project error below.
                try {
                    scheduledJob = scheduledJobService.read(Integer.valueOf(scheduledJobId));
                } catch (NumberFormatException ex) {
                    log.error("Caught exception when reading Scheduled Job", ex);
                }
                // A missing job and a job from another project get the same error. For example,
                // job 42 stored with project id 10001 and opened from the tab of project 10000 is
                // refused, so a job cannot be viewed through another project's tab.
                if (scheduledJob != null && scheduledJob.getProjectId().equals(project.getId())) {
                    // The job view needs both the per-job action permission and plugin access to
                    // this project; if either fails, the no-permission page is returned with a
                    // contact-administrators hint.
                    if (!hasPermissions(scheduledJob, project, loggedInUser)) {
                        List<String> messages = Arrays.asList(
                                i18n.getText("pl.com.tt.thescheduler.errors.si-no-permission"),
                                i18n.getText("pl.com.tt.thescheduler.errors.contact-administrators")
                        );
                        velocityParams.put("errorMessages", messages);
                        return velocityManager.getBody("templates/actions/", "TheSchedulerError.vm", velocityParams);
                    }
                    // The template gets the raw request string that parsed successfully, not the
                    // job object.
                    velocityParams.put("scheduledJobId", scheduledJobId);
                    velocityParams.put("isSubtasksAvaliable", scheduledIssueService.isSubtasksAvaliable(project));
                    // instanceof is false for any other scheduled issue type and for null, so
                    // isSubtask is then false.
                    if (scheduledJob.getScheduledIssue() instanceof ScheduledSubtask) {
                        velocityParams.put("isSubtask", true);
                    } else {
                        velocityParams.put("isSubtask", false);
                    }
                    return velocityManager.getBody("templates/tabpanel/", "ViewScheduledJob.vm", velocityParams);
                } else {
                    velocityParams.put(("errorMessages"), Collections.singletonList(i18n.getText("pl.com.tt.thescheduler.errors.si-not-exist-in-project")));
                    return velocityManager.getBody("templates/actions/", "TheSchedulerError.vm", velocityParams);
                }
            } else {
                // The list view only needs plugin access to this project, not the per-job
                // permission used above.
                if (accessManagerService.hasPluginAccessPermission(loggedInUser.getKey(), project.getKey())) {
                    // The Soy-rendered table HTML is handed to the Velocity template as a ready
                    // string.
                    velocityParams.put("scheduledIssueTableWithHtml", scheduledIssueTable());
                    return velocityManager.getBody("templates/tabpanel/", "ViewScheduledIssueList.vm", velocityParams);
                } else {
                    List<String> messages = Arrays.asList(
                            i18n.getText("pl.com.tt.thescheduler.errors.no-permission"),
                            i18n.getText("pl.com.tt.thescheduler.errors.contact-administrators"));
                    velocityParams.put("errorMessages", messages);
                    return velocityManager.getBody("templates/actions/", "TheSchedulerError.vm", velocityParams);
                }
            }
        } catch (Exception e) {
            // Logs the stack trace and shows the user only one generic message, not the exception
            // text.
            log.error("Exception during processing Scheduled Issue page", e);
            velocityParams.put("errorMessages", Collections.singletonList(i18n.getText("pl.com.tt.thescheduler.errors.exception")));
            return velocityManager.getBody("templates/actions/", "TheSchedulerError.vm", velocityParams);
        }
    }

    /**
     * Writes the same markup that getHtml returns; errors inside getHtml's try block already
     * become the error page, so mainly the writer's own IOException propagates.
     */
    public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
        writer.write(getHtml(context));
    }

    @VisibleForTesting
    boolean hasPermissions(ScheduledJob scheduledJob, Project project, ApplicationUser loggedInUser) {
        return permissionService.hasActionsPermission(loggedInUser, scheduledJob)
                && accessManagerService.hasPluginAccessPermission(loggedInUser.getKey(), project.getKey());
    }

}
