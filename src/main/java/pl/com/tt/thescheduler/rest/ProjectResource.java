/*
 * Serves the plugin's REST endpoints under /project, covering five areas: projects a user may
 * schedule issues in, the history of issues the scheduler created, per-project properties and
 * default columns, the default sharing of new scheduled jobs, and XML export and import of
 * scheduled issues. Most handlers follow one path: take the logged-in user from the authentication
 * context, run the validators for that operation, call a service, turn the model objects into
 * beans through TheSchedulerBeanService, and return them in a 200 response. The class keeps no
 * state of its own beyond the injected collaborators. Import takes two calls: one reads the
 * uploaded file to list its projects, and a second imports the chosen ones.
 */
package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.EntriesBean;
import pl.com.tt.thescheduler.beans.ExportProjectsBean;
import pl.com.tt.thescheduler.beans.ExportXMLBean;
import pl.com.tt.thescheduler.beans.FireHistoryEntryBean;
import pl.com.tt.thescheduler.beans.ImportXMLResultBean;
import pl.com.tt.thescheduler.beans.ProjectBean;
import pl.com.tt.thescheduler.beans.ProjectColumnsPropertiesBean;
import pl.com.tt.thescheduler.beans.ProjectDefaultNameExportFileBean;
import pl.com.tt.thescheduler.beans.ProjectPropertiesBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueShareBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.importexport.xml.ExportScheduledIssuesXML;
import pl.com.tt.thescheduler.importexport.xml.ImportScheduledIssuesXML;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.rest.exceptions.ForbiddenJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.validators.ProjectResourceValidators;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.rest.validators.ScheduledJobValidators;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.FireHistoryService;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

import static pl.com.tt.thescheduler.service.JiraPropertyService.GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES;
import static pl.com.tt.thescheduler.service.JiraPropertyService.ProjectColumnsProperties.PROJECT_COLUMNS_PROPERTIES;

@Path("/project")
@Scanned
public class ProjectResource {

    private final AccessManagerService accessManagerService;
    private final FireHistoryService fireHistoryService;
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    private final ScheduledIssueResourceValidators restValidators;
    private final JiraPropertyService jiraPropertyService;
    private final TheSchedulerManager theSchedulerManager;
    private final ImportScheduledIssuesXML importScheduledIssuesXML;
    private final ExportScheduledIssuesXML exportScheduledIssuesXML;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final TimeZoneManager timeZoneManager;
    private final I18nHelper i18n;
    private final ProjectManager projectManager;
    private final ScheduledJobService scheduledJobService;
    private final ScheduledJobValidators scheduledJobValidators;
    private final ProjectResourceValidators projectResourceValidators;

    public ProjectResource(AccessManagerService accessManagerService,
                           FireHistoryService fireHistoryService,
                           TheSchedulerBeanService theSchedulerBeanHelper,
                           ScheduledIssueResourceValidators restValidators,
                           JiraPropertyService jiraPropertyService, TheSchedulerManager theSchedulerManager, ScheduledJobService scheduledJobService, ExportScheduledIssuesXML exportScheduledIssuesXML,
                           @ComponentImport JiraAuthenticationContext jiraAuthenticationContext, @ComponentImport UserManager userManager,
                           @ComponentImport TimeZoneManager timeZoneManager, @ComponentImport I18nHelper i18n, @ComponentImport ProjectManager projectManager,
                           ScheduledJobValidators scheduledJobValidators, ProjectResourceValidators projectResourceValidators, ImportScheduledIssuesXML importScheduledIssuesXML) {
        this.accessManagerService = accessManagerService;
        this.fireHistoryService = fireHistoryService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.restValidators = restValidators;
        this.jiraPropertyService = jiraPropertyService;
        this.theSchedulerManager = theSchedulerManager;
        this.exportScheduledIssuesXML = exportScheduledIssuesXML;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.timeZoneManager = timeZoneManager;
        this.i18n = i18n;
        this.scheduledJobService = scheduledJobService;
        this.scheduledJobValidators = scheduledJobValidators;
        this.projectResourceValidators = projectResourceValidators;
        this.projectManager = projectManager;
        this.importScheduledIssuesXML = importScheduledIssuesXML;
    }

    /**
     * Lists the projects a given user, or by default the caller, may create scheduled issues in.
     * It is the only handler here that can act for someone other than the logged-in user.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProjectsForUser(@QueryParam("userKey") String userKey) {
        ApplicationUser user = null;
        // An explicit userKey is resolved to that user, and the permission check below then
        // decides whether the caller may read that user's projects.
        if (userKey != null && !userKey.isEmpty()) {
            user = userManager.getUserByKey(userKey);
        } else if (!theSchedulerManager.isAdmin()) {
            user = jiraAuthenticationContext.getLoggedInUser();
            userKey = user.getKey();
        }
        ErrorCollection permissionErrors = new SimpleErrorCollection();
        // Problems are collected into the error collection instead of being thrown one by one, and
        // any entry at all turns into a single forbidden response carrying every message.
        restValidators.validateReadProjectsPermissions(userKey, permissionErrors);

        if (permissionErrors.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(permissionErrors);
        }

        // The service filters projects by both the create-issue permission and the scheduled-issue
        // permission for the resolved user.
        Collection<Project> projects = accessManagerService.getProjectsWithCreateIssueAndSIPermission(user);
        List<ProjectBean> projectBeans = theSchedulerBeanHelper.getProjectBeans(projects);

        return Response.ok(projectBeans).build();
    }

    /**
     * Returns the projects where the logged-in user holds the create-issue and scheduled-issue
     * permissions and also administrative rights, leaving the filtering to the access service. The
     * handler runs no validator of its own.
     */
    @GET
    @Path("/jira-or-project-admin")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProjectsForProjectOrJiraAdministrator() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        Collection<Project> projects = accessManagerService.getProjectsWithCreateIssueSIAndAdminPermission(user);
        List<ProjectBean> projectBeans = theSchedulerBeanHelper.getProjectBeans(projects);

        return Response.ok(projectBeans).build();
    }

    /**
     * Returns the scheduler's fire history from the start of a given day onwards, capped by the
     * global created-issues limit, with a flag telling the client whether that cap was hit.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/created-issues/limit")
    public Response getCreatedIssuesForProjectSinceDate(@QueryParam("projectId") Long projectId, @QueryParam("date") String date) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // The date must be in ISO yyyy-MM-dd form. It is read as midnight in the caller's own time
        // zone, so for a user at UTC+2 the cut-off becomes 22:00 UTC on the day before.
        ZonedDateTime zonedDateTime = ZonedDateTime.of(
                LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE),
                LocalTime.MIN,
                timeZoneManager.getLoggedInUserTimeZone().toZoneId());

        // The same global property caps both history endpoints, so changing it changes how much
        // either one can return.
        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(MAX_AMOUNT_OF_CREATED_ISSUES).get();

        List<FireHistoryEntry> fireHistory;
        Timestamp startDate = Timestamp.from(zonedDateTime.toInstant());

        // A null projectId means history across all projects, which needs global admin rights.
        // With an id, the project check applies and the query is limited to entries for that
        // project and the calling user.
        if (projectId == null) {
            restValidators.validateAdministerGlobalPermission(user);
            fireHistory = fireHistoryService.getAllFireHistoryEntrySinceStartDateOrderedByFireTimeDescending(startDate, globalLimit);

        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            fireHistory = fireHistoryService.getFireHistoryEntryForProjectAndUserSinceDate(projectId, user, startDate, globalLimit);
        }
        List<FireHistoryEntryBean> fireHistoryEntryBeans = theSchedulerBeanHelper.getFireHistoryEntryBeans(fireHistory);
        // The query returns at most globalLimit rows, so a result exactly that size is the only
        // sign that older entries may have been cut off. With a limit of 50 and 50 rows returned,
        // the flag is true. With 49 rows it is false.
        boolean limitReached = fireHistoryEntryBeans.size() == globalLimit;
        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean<>(fireHistoryEntryBeans, limitReached);
        return Response.ok(bean).build();
    }

    /**
     * Returns the most recent fire history entries. The client chooses how many, but never more
     * than the global limit allows.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/created-issues")
    public Response getCreatedIssues(@QueryParam("projectId") Long projectId, @QueryParam("limit") int limit) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        List<FireHistoryEntry> fireHistory;
        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(MAX_AMOUNT_OF_CREATED_ISSUES).get();
        // The requested limit is clamped to the global one: with a global limit of 100, asking for
        // 500 gives 100 and asking for 20 gives 20. A missing limit parameter arrives as 0 under
        // JAX-RS rules for primitive query parameters.
        limit = Math.min(limit, globalLimit);
        if (projectId == null) {
            restValidators.validateAdministerGlobalPermission(user);
            fireHistory = fireHistoryService.getAllFireHistoryEntryOrderedByFireTimeDescending(limit);
        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            fireHistory = fireHistoryService.getFireHistoryEntryForProjectAndUser(projectId, user, limit);
        }

        List<FireHistoryEntryBean> fireHistoryEntryBeans = theSchedulerBeanHelper.getFireHistoryEntryBeans(fireHistory);
        // Unlike the date-based endpoint, this bean is built without a limit-reached flag.
        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean<>(fireHistoryEntryBeans);
        return Response.ok(bean).build();
    }

    /**
     * Returns the project's properties for project administrators, merged with the project's
     * default column settings.
     */
    @GET
    @Path("/{projectId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectProperties(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerProjectPermission(user, projectId);

        ProjectPropertiesBean projectPropertiesBean = theSchedulerBeanHelper.getProjectPropertiesBean(projectId);
        // Column settings are stored as a JSON string and parsed with Gson here, so only their
        // column list is copied into the properties bean sent back.
        ProjectColumnsPropertiesBean projectColumnsPropertiesBean = new Gson().fromJson(
                jiraPropertyService.getProjectColumnsProperties(projectId, PROJECT_COLUMNS_PROPERTIES),
                ProjectColumnsPropertiesBean.class);
        projectPropertiesBean.setProjectDefaultColumns(projectColumnsPropertiesBean.getColumns());

        return Response.ok(projectPropertiesBean).build();
    }

    /**
     * Stores the posted properties for the project once the caller passes the project-admin check,
     * and answers with an empty 200.
     */
    @POST
    @Path("/{projectId}/properties")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setProjectProperties(ProjectPropertiesBean projectPropertiesBean, @PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerProjectPermission(user, projectId);

        jiraPropertyService.setProjectProperties(projectPropertiesBean, projectId);

        return Response.ok().build();
    }

    /**
     * Resets the project's settings and then reads them back, so the response shows the values
     * that hold after the restore instead of echoing any input.
     */
    @POST
    @Path("/{projectId}/restore")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreDefaultSettings(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerProjectPermission(user, projectId);
        jiraPropertyService.restoreProjectSettings(projectId);

        ProjectPropertiesBean projectPropertiesBean = theSchedulerBeanHelper.getProjectPropertiesBean(projectId);
        return Response.ok(projectPropertiesBean).build();
    }

    /**
     * Returns the stored column settings as the raw JSON string the property service keeps, with
     * no parsing, to any user with access to the project and the plugin.
     */
    @GET
    @Path("/{projectId}/default-columns")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectColumnsProperties(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);

        String jsonObject = jiraPropertyService.getProjectColumnsProperties(projectId, PROJECT_COLUMNS_PROPERTIES);

        return Response.ok(jsonObject).build();
    }

    /**
     * Only the column list of the posted bean is used. Every other property in it is ignored by
     * this handler.
     */
    @POST
    @Path("/{projectId}/default-columns")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setProjectColumnsProperties(@PathParam("projectId") Long projectId, ProjectPropertiesBean projectPropertiesBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerProjectPermission(user, projectId);

        jiraPropertyService.setProjectColumnsProperties(user, projectId, projectPropertiesBean.getProjectDefaultColumns(), PROJECT_COLUMNS_PROPERTIES);
        // The settings are read back after saving, so the client gets the stored form of what it
        // sent.
        String jsonObject = jiraPropertyService.getProjectColumnsProperties(projectId, PROJECT_COLUMNS_PROPERTIES);

        return Response.ok(jsonObject).build();
    }

    /**
     * Resets the column settings to their defaults, checking project and plugin access, and
     * returns the resulting JSON string just like the setter above.
     */
    @POST
    @Path("/{projectId}/default-columns/restore")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreProjectColumnsProperties(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);

        jiraPropertyService.restoreDefaultProjectColumnsProperties(user, projectId);
        String jsonObject = jiraPropertyService.getProjectColumnsProperties(projectId, PROJECT_COLUMNS_PROPERTIES);

        return Response.ok(jsonObject).build();
    }

    /**
     * Gives global administrators the default filename the XML export uses, wrapped in a bean for
     * JSON.
     */
    @GET
    @Path("/default-name-export-file")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultProjectExportName() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerGlobalPermission(user);

        String defaultExportFilename = exportScheduledIssuesXML.getDefaultExportFilename();
        ProjectDefaultNameExportFileBean projectDefaultNameExportFileBean = new ProjectDefaultNameExportFileBean(defaultExportFilename);

        return Response.ok(projectDefaultNameExportFileBean).build();
    }

    /**
     * Lists every project that has at least one scheduled job, for global administrators choosing
     * what to export.
     */
    @GET
    @Path("/containing-si")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectsWithScheduledIssues() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerGlobalPermission(user);

        List<Project> projects = scheduledJobService.getProjectsWithScheduledJob();
        List<ProjectBean> beans = theSchedulerBeanHelper.getProjectBeans(projects);

        return Response.ok(beans).build();
    }

    /**
     * Builds the XML export for the projects named in the request body. The caller must pass the
     * global admin check and the selection check before the export runs.
     */
    @POST
    @Path("/export-projects")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getExportXML(ExportProjectsBean exportProjectsBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerGlobalPermission(user);

        // The project selection is validated apart from the permission check, before any export
        // work starts.
        restValidators.validateSelectedProjects(exportProjectsBean.getProjectIdsList());

        ExportXMLBean result = exportScheduledIssuesXML.doExecute(exportProjectsBean);

        return Response.ok(result).build();
    }

    /**
     * Returns the share settings that a new scheduled job in this project would start with.
     */
    @GET
    @Path("/{projectId}/share")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getProjectDefaultSJShareSettings(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // Existence is checked before the project permission, so an unknown id goes to the
        // existence check first.
        restValidators.validateProjectExist(projectId);
        restValidators.validateAdministerProjectPermission(user, projectId);

        ScheduledJobShare defaultShare = scheduledJobService.getSJShareForNewScheduledJob(projectId);
        ScheduledIssueShareBean defaultShareBean = theSchedulerBeanHelper.getSharedSIBean(defaultShare);

        return Response.ok(defaultShareBean).build();
    }

    /**
     * Replaces the project's default share settings for new scheduled jobs.
     */
    @PUT
    @Path("/{projectId}/share")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response editProjectDefaultSettings(@PathParam("projectId") Long projectId, ScheduledIssueShareBean bean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateProjectExist(projectId);
        restValidators.validateAdministerProjectPermission(user, projectId);
        scheduledJobValidators.validateScheduledJobShareBean(bean);
        // Beyond permissions and bean content, a separate validator decides whether share settings
        // may be edited at all, and it runs before anything is converted or stored.
        projectResourceValidators.validateShareSettingsEditable();

        ScheduledJobShare sharedSI = theSchedulerBeanHelper.getSharedSI(bean);
        scheduledJobService.updateProjectDefaultSJShare(projectId, sharedSI);

        // The response echoes the request bean instead of reading back what was stored.
        return Response.ok(bean).build();
    }

    /**
     * Restores the default share settings and returns the settings the restore produced, under the
     * same checks as editing apart from bean validation.
     */
    @POST
    @Path("/{projectId}/share/restore")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restoreProjectDefaultSettings(@PathParam("projectId") Long projectId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateProjectExist(projectId);
        restValidators.validateAdministerProjectPermission(user, projectId);
        projectResourceValidators.validateShareSettingsEditable();

        ScheduledJobShare restoredSJShare = scheduledJobService.restoreDefaultProjectSJShare(projectId);
        ScheduledIssueShareBean restoredSJShareBean = theSchedulerBeanHelper.getSharedSIBean(restoredSJShare);

        return Response.ok(restoredSJShareBean).build();
    }

    /**
     * First step of import: reads the uploaded file and returns the set of projects it contains,
     * so the client can choose which ones to import.
     */
    @POST
    @Path("/projects-from-import-file")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response receiveImportProjectFileAndGetProjectList(File importProjectsFile) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerGlobalPermission(user);

        // A Set is returned, so a project that appears more than once in the file is listed once
        // as long as ProjectBean defines equality by its content.
        Set<ProjectBean> projectBeanSet = importScheduledIssuesXML.loadFileAndGetProjectList(importProjectsFile);

        return Response.ok(projectBeanSet).build();
    }

    /**
     * Second step of import: the file is uploaded again together with the chosen projects, given
     * as repeated projectId query parameters.
     */
    @POST
    @Path("/import-projects-from-file")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response receiveImportProjectFileAndImportProjects(File importProjectsBean, @QueryParam("projectId") List<Long> projectIdsList) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        restValidators.validateAdministerGlobalPermission(user);
        // Both checks run before the file is read, so a rejected call leaves the stored scheduled
        // issues unchanged.
        restValidators.validateSelectedProjects(projectIdsList);

        // The importer receives the chosen ids and returns a result bean, which is sent back to
        // the client unchanged.
        ImportXMLResultBean importXMLResultBean = importScheduledIssuesXML.doExecute(importProjectsBean, projectIdsList);

        return Response.ok(importXMLResultBean).build();
    }



}
