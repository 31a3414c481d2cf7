package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.ActiveObjectsException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.com.tt.thescheduler.beans.BulkChangeStateRequestBean;
import pl.com.tt.thescheduler.beans.BulkCloneRequestBean;
import pl.com.tt.thescheduler.beans.CloneDataBean;
import pl.com.tt.thescheduler.beans.EntriesBean;
import pl.com.tt.thescheduler.beans.FieldBean;
import pl.com.tt.thescheduler.beans.FireHistoryEntryBean;
import pl.com.tt.thescheduler.beans.FutureFireBean;
import pl.com.tt.thescheduler.beans.IssueFieldBean;
import pl.com.tt.thescheduler.beans.PaginationBean;
import pl.com.tt.thescheduler.beans.ParamBean;
import pl.com.tt.thescheduler.beans.ProjectRoleBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueShareBean;
import pl.com.tt.thescheduler.beans.SelectedScheduledIssuesBean;
import pl.com.tt.thescheduler.beans.StatusBean;
import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.importexport.csv.FutureExecutionsStreamingOutput;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.FutureFireTimes;
import pl.com.tt.thescheduler.model.IssueField;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.FireHistoryService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.JiraFieldRendererService;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.JiraPropertyService.GlobalIntegerProperty;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.UpcomingExecutionsFilteringService;
import pl.com.tt.thescheduler.service.ValidationService;
import pl.com.tt.thescheduler.service.WorkflowService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;

@Path("/scheduled-issue")
public class ScheduledIssueResource {

    /**
     * Header name and value attached to every CSV export response; the value marks the body as an
     * attachment, so a browser saves it instead of showing it, and all four CSV endpoints share
     * this one fixed file name.
     */
    private static final String HEADER_NAME_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_ATTACHMENT_AND_FILENAME = "attachment; filename=SchedulerUpcomingExecutions.csv";


    private final ScheduledJobExecutionService scheduledJobExecutionService;
    private final FireHistoryService fireHistoryService;
    private final TriggerService triggerService;
    private final CalendarService calendarService;
    /**
     * Converts in both directions between REST beans and model objects (triggers, fields, params,
     * shares, fire history, future fire times, statuses, roles); every endpoint that returns data
     * builds its response body through this service.
     */
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    /**
     * Permission, license and existence checks; the endpoints ignore the return value of the
     * permission and license checks and use the return value of the existence checks
     * (validateScheduledJobExist, validateProjectExist, validateProjectExists,
     * validateIssueTypeExist) as the loaded entity.
     */
    private final ScheduledIssueResourceValidators restValidators;
    private final ScheduledIssueService scheduledIssueService;
    private final ScheduledJobService scheduledJobService;
    /**
     * Registers and removes scheduler entries by job id; it is always called with the id of a job
     * that has already been stored, because the id only exists after ScheduledJobService.create or
     * clone returns.
     */
    private final JobScheduler jobScheduler;
    private final IssueFieldParamService issueFieldParamHelper;
    private final JiraFieldRendererService jiraFieldRendererService;
    private final JiraPropertyService jiraPropertyService;
    /**
     * Applies the free-text filter to upcoming-execution rows before CSV export, with one variant
     * that also matches project keys and one that does not.
     */
    private final UpcomingExecutionsFilteringService upcomingExecutionsFilteringService;
    private final ValidationService validationService;

    private final SubTaskManager subTaskManager;
    private final IssueFactory issueFactory;
    private final IssueManager issueManager;
    private final IssueTypeManager issueTypeManager;
    private final FieldManager fieldManager;

    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TimeZoneManager timeZoneManager;
    private final UserManager userManager;
    private final I18nHelper i18n;
    private final ProjectRoleManager projectRoleManager;
    private WorkflowService workflowService;
    private final PermissionService permissionService;

    /**
     * Parent id given to the in-memory issue in getIssueFields when the chosen issue type is a
     * sub-task, so the field renderer receives a sub-task that has a parent set; the issue is
     * never stored, and the value 0 is not looked up in this class.
     */
    private static long DUMP_ISSUE_ID=0l;


    public ScheduledIssueResource(
            ScheduledJobExecutionService scheduledJobExecutionService,
            FireHistoryService fireHistoryService,
            TriggerService triggerService,
            CalendarService calendarService,
            TheSchedulerBeanService theSchedulerBeanHelper,
            ScheduledIssueResourceValidators restValidators,
            ScheduledIssueService scheduledIssueService,
            ScheduledJobService scheduledJobService,
            JobScheduler jobScheduler, IssueFieldParamService issueFieldParamHelper,
            JiraFieldRendererService jiraFieldRendererService, JiraPropertyService jiraPropertyService, UpcomingExecutionsFilteringService upcomingExecutionsFilteringService,
            ValidationService validationService, @ComponentImport SubTaskManager subTaskManager, @ComponentImport IssueFactory issueFactory,
            @ComponentImport IssueManager issueManager, @ComponentImport IssueTypeManager issueTypeManager,
            @ComponentImport FieldManager fieldManager, @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext, @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport UserManager userManager, @ComponentImport I18nHelper i18n, @ComponentImport ProjectRoleManager projectRoleManager, WorkflowService workflowService, PermissionService permissionService) {
        this.fireHistoryService = fireHistoryService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.restValidators = restValidators;
        this.triggerService = triggerService;
        this.calendarService = calendarService;
        this.jobScheduler = jobScheduler;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.jiraFieldRendererService = jiraFieldRendererService;
        this.jiraPropertyService = jiraPropertyService;
        this.upcomingExecutionsFilteringService = upcomingExecutionsFilteringService;
        this.scheduledJobExecutionService = scheduledJobExecutionService;
        this.scheduledIssueService = scheduledIssueService;
        this.scheduledJobService = scheduledJobService;
        this.validationService = validationService;
        this.subTaskManager = subTaskManager;
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.issueTypeManager = issueTypeManager;
        this.fieldManager = fieldManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.timeZoneManager = timeZoneManager;
        this.userManager = userManager;
        this.i18n = i18n;
        this.projectRoleManager = projectRoleManager;
        this.workflowService = workflowService;
        this.permissionService = permissionService;
    }

    /**
     * Creates a scheduled job together with its issue template, stores both, registers the job
     * with the scheduler and returns the bean re-read from storage so the client sees generated
     * ids and defaults.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createScheduledIssue(ScheduledIssueBean scheduledIssueBean) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // Only validateCreate writes into this collection; the license and permission checks
        // before it receive no collection and do not add to it.
        ErrorCollection validationErrors = new SimpleErrorCollection();

        // Checks run in a fixed order: license, permission to create issues in the target project,
        // access to the plugin for that project, then the bean's own content.
        restValidators.validateLicense();
        restValidators.validateCreateIssueProjectPermission(user, scheduledIssueBean.getProjectId());
        restValidators.validatePluginAccessPermission(user, scheduledIssueBean.getProjectId());
        restValidators.validateCreate(scheduledIssueBean, validationErrors);

        // All content errors gathered by validateCreate are thrown together, so one response lists
        // every invalid field instead of only the first.
        if (validationErrors.hasAnyErrors()) throw new BadRequestJiraErrorResponseException(validationErrors);


        // Two builders are filled side by side: the ScheduledIssue builder holds the issue
        // template (project, issue type, flags, fields, params, link settings) and the
        // ScheduledJob builder holds the job data (name, description, disabled state, project,
        // share, triggers).
        final ScheduledIssue.Builder scheduledIssueBuilder = new ScheduledIssue.Builder();
        ScheduledJob.ScheduledJobBuilder scheduledJobBuilder = ScheduledJob.builder();

        if (scheduledIssueBean != null) {
            Long projectID = scheduledIssueBean.getProjectId();
            Long issueTypeID = scheduledIssueBean.getIssueTypeId();
            // This issue is only an in-memory probe given the requested project and issue type; it
            // is never saved and is used solely to ask which fields the create screen shows.
            final MutableIssue issue = issueFactory.getIssue();
            issue.setProjectId(projectID);
            // MutableIssue takes the issue type id as a string, so the Long from the bean is
            // converted; a null issue type id would fail here with a NullPointerException.
            issue.setIssueTypeId(issueTypeID.toString());


            String scheduledIssueName = scheduledIssueBean.getName();
            String scheduledIssueDescription = scheduledIssueBean.getDescription();
            Boolean scheduledIssueDisabled = scheduledIssueBean.getDisabled();

            // Each optional Boolean flag that the JSON omits becomes false, so a body with no
            // increasePriority key stores increasePriority = false; the same defaulting is
            // repeated for the next three flags.
            if (scheduledIssueDisabled == null) {
                scheduledIssueDisabled = false;
            }

            Boolean increasePriority = scheduledIssueBean.getIncreasePriority();
            if (increasePriority == null) {
                increasePriority = false;
            }

            Boolean createWhenResolution = scheduledIssueBean.getCreateWhenResolution();
            if (createWhenResolution == null) {
                createWhenResolution = false;
            }

            Boolean createWhenPriorityHasMaxValue = scheduledIssueBean.getCreateWhenPriorityHasMaxValue();
            if(createWhenPriorityHasMaxValue == null) {
                createWhenPriorityHasMaxValue = false;
            }

            scheduledIssueBuilder.setProjectId(projectID);
            scheduledIssueBuilder.setIssueTypeId(issueTypeID);
            scheduledJobBuilder.name(scheduledIssueName);
            scheduledJobBuilder.description(scheduledIssueDescription);
            scheduledJobBuilder.disabled(scheduledIssueDisabled);
            scheduledJobBuilder.projectId(projectID);
            scheduledIssueBuilder.setIncreasePriority(increasePriority);
            scheduledIssueBuilder.setCreateWhenResolution(createWhenResolution);
            scheduledIssueBuilder.setCreateWhenPriorityHasMaxValue(createWhenPriorityHasMaxValue);

            // A missing createLinked means NONE and no link type is set; otherwise Enum.valueOf
            // requires the exact constant name (an unknown name throws IllegalArgumentException)
            // and the link type must parse with Long.parseLong (a null or non-numeric value throws
            // NumberFormatException).
            if (scheduledIssueBean.getCreateLinked() == null) {
                scheduledIssueBuilder.setCreateLinked(IssuesInterface.CreateLinkedType.NONE);
            } else {
                scheduledIssueBuilder.setCreateLinked(IssuesInterface.CreateLinkedType.valueOf(scheduledIssueBean.getCreateLinked()));
                scheduledIssueBuilder.setIssueLinkTypeId(Long.parseLong(scheduledIssueBean.getCreateLinkedType()));
            }

            // The renderer describes the project's create screen for the probe issue's project and
            // issue type, and the loop copies every field on that screen into the template; the
            // field list stored at creation therefore comes from the screen, not from the request
            // body.
            final FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue,
                    IssueOperations.CREATE_ISSUE_OPERATION);

            final List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();

            for(FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                Field field = Field.fromOrderableField(orderableField);
                scheduledIssueBuilder.addField(field);
            }

            // Params are optional; when present, each ParamBean is converted on its own and added
            // to the builder in request order.
            if(scheduledIssueBean.getParams() != null)
                for (ParamBean paramBean : scheduledIssueBean.getParams()) {
                    scheduledIssueBuilder.addParam(
                            theSchedulerBeanHelper.getParam(paramBean));
                }

            // A new job always starts with an empty share, so only sharing set up later through
            // the share endpoint widens who can see it.
            ScheduledJobShare emptyShare = new ScheduledJobShare();
            scheduledJobBuilder.share(emptyShare);

            // Every incoming TriggerBean is stamped with the logged-in user's time zone before
            // conversion, so trigger times are taken in that zone; this mutates the beans in the
            // request object.
            if (scheduledIssueBean.getTriggers() != null) {
                for (TriggerBean triggerBean : scheduledIssueBean.getTriggers()) {
                    triggerBean.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
                }
                List<Trigger> triggers = scheduledIssueBean
                                .getTriggers()
                                .stream()
                                .map(theSchedulerBeanHelper::getTrigger)
                                .collect(toList());
                scheduledJobBuilder.triggers(triggers);
            }

            // Both objects are built and the issue template is attached to the job before the job
            // is stored.
            ScheduledIssue scheduledIssue = scheduledIssueBuilder.build();
            ScheduledJob scheduledJob = scheduledJobBuilder.build();
            scheduledJob.setScheduledIssue(scheduledIssue);

            // Order matters: the job is stored first to obtain its id, the scheduled issue is then
            // stored against that id, and only then is the job registered with the scheduler,
            // which works from the id alone.
            scheduledJob = scheduledJobService.create(scheduledJob);

            scheduledIssueService.create(scheduledIssue, scheduledJob.getId());
            jobScheduler.scheduleJob(scheduledJob.getId());


            // The job is read back from storage after the template and scheduling are in place, so
            // the returned bean reflects what was persisted.
            scheduledJob = scheduledJobService.read(scheduledJob.getId());

            scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(scheduledJob);

        }

        // The response body is the bean rebuilt at the end of the block above, not the bean the
        // client sent.
        return Response.ok(scheduledIssueBean).build();
    }




    /**
     * Lists all scheduled jobs page by page; limited to users with the global administer
     * permission.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScheduledIssues(@QueryParam("offset") int offset, @QueryParam("limit") @DefaultValue("500")
            int limit, @QueryParam("min") boolean min) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        List<ScheduledJob> scheduledJobs = scheduledJobService.readAllPaginated(offset, limit);
        // The min flag is passed through to bean conversion unchanged; this method does not act on
        // it itself.
        List<ScheduledIssueBean> scheduledIssueBeans = theSchedulerBeanHelper.getScheduledIssueBeans(scheduledJobs, min);
        // The total is counted over all jobs, not over the returned page, so the client can
        // compute page counts: for example 1200 jobs with limit 500 gives pages at offsets 0, 500
        // and 1000, and the response for offset 500 holds 500 beans with a total of 1200.
        int totalCount = scheduledJobService.countForAll();
        PaginationBean<ScheduledIssueBean> bean = new PaginationBean <>(scheduledIssueBeans, totalCount);

        return Response
                .ok(bean)
                .build();
    }

    /**
     * Lists the jobs of one project page by page, using the same offset, limit and min defaults as
     * the global list.
     */
    @GET
    @Path("/project/{projectId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScheduledIssuesForProject(@PathParam("projectId") Long projectId,
                                                 @QueryParam("offset") int offset, @QueryParam("limit") @DefaultValue("500") int limit, @QueryParam
            ("min") boolean min) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // A single validator call covers both that the project id is valid and that the user may
        // use the plugin in that project.
        restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);

        // Jobs are read for both the project and the user, so the page holds only the jobs this
        // user is allowed to see there.
        List<ScheduledJob> scheduledJobs = scheduledJobService.readPaginatedForProjectAndUser(projectId, user,
                offset, limit);
        List<ScheduledIssueBean> scheduledIssueBeans = theSchedulerBeanHelper.getScheduledIssueBeans(scheduledJobs, min);
        int totalCount = scheduledJobService.countForProject(projectId);
        PaginationBean<ScheduledIssueBean> bean = new PaginationBean <>(scheduledIssueBeans, totalCount);

        return Response
                .ok(bean)
                .build();
    }

    /**
     * Returns one job as a bean; only plugin access for the job's project is checked here, and no
     * license check is made for this read.
     */
    @GET
    @Path("/{scheduledIssueId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScheduledIssue(@PathParam("scheduledIssueId") Integer scheduledIssueId) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // validateScheduledJobExist returns the loaded job, which is then reused for the access
        // check and the conversion without a second read.
        ScheduledJob scheduledJob =  restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        ScheduledIssueBean scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(scheduledJob);
        return Response.ok(scheduledIssueBean).build();
    }

    /**
     * Applies a partial edit to a job and its issue template, stores both and re-registers the job
     * with the scheduler.
     */
    @POST
    @Path("/{scheduledIssueId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateScheduledIssue(ScheduledIssueBean scheduledIssueBean) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The job id is taken from the request body, not from the path; the path segment is not
        // read by this method.
        final Integer scheduledJobId = scheduledIssueBean.getId();

        restValidators.validateLicense();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledJobId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        // Editing requires both plugin access for the job's project and access to this particular
        // job.
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();


        // A null property in the body leaves the stored value unchanged, so a body with only a
        // name renames the job and keeps its description, disabled state and issue type; project,
        // priority and link settings are not read by this method at all.
        if(scheduledIssueBean.getName() != null)
            scheduledJob.setName(scheduledIssueBean.getName());
        if(scheduledIssueBean.getDescription()  != null)
            scheduledJob.setDescription(scheduledIssueBean.getDescription());
        if(scheduledIssueBean.getDisabled()  != null)
            scheduledJob.setDisabled(scheduledIssueBean.getDisabled());

        if(scheduledIssueBean.getIssueTypeId()  != null)
            scheduledIssue.setIssueTypeId(scheduledIssueBean.getIssueTypeId());



        // Triggers are replaced wholesale: a non-null list clears the job's current triggers and
        // adds the converted ones, so an empty list removes all triggers while a null list keeps
        // them; unlike createScheduledIssue, no time zone is stamped onto the beans here.
        if(scheduledIssueBean.getTriggers()  != null) {
            List<TriggerBean> triggerBeans = scheduledIssueBean.getTriggers();
            List<Trigger> triggers = theSchedulerBeanHelper.getTriggers(triggerBeans);

            scheduledJob.getTriggers().clear();
            scheduledJob.getTriggers().addAll(triggers);

        }

        // Fields and params follow the same rule as triggers: a non-null list replaces the whole
        // map keyed by field id, and a null list leaves the stored map as it is.
        if(scheduledIssueBean.getFields()  != null) {
            List<FieldBean> fieldBeans = scheduledIssueBean.getFields();
            Map<String, Field> fields = theSchedulerBeanHelper.getFields(fieldBeans);

            scheduledIssue.getFields().clear();
            scheduledIssue.getFields().putAll(fields);

        }

        if(scheduledIssueBean.getParams()  != null) {
            List<ParamBean> paramBeans = scheduledIssueBean.getParams();
            Map<String, List<Param>> params = theSchedulerBeanHelper.getParams(paramBeans);

            scheduledIssue.getParams().clear();
            scheduledIssue.getParams().putAll(params);

        }

        // The issue template is stored before the job, and the reference returned by
        // ScheduledJobService.update is used from here on for scheduling and for building the
        // response.
        scheduledIssueService.update(scheduledIssue);
        scheduledJob = scheduledJobService.update(scheduledJob);

        // Unscheduling and then scheduling again makes the scheduler pick up the new triggers and
        // disabled state instead of keeping the entry registered for the old definition.
        jobScheduler.unScheduleJob(scheduledJob.getId());
        jobScheduler.scheduleJob(scheduledJob.getId());


        scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(scheduledJob);


        return Response.ok(scheduledIssueBean).build();




    }



    /**
     * Deletes one job after checking plugin access and job access; the job is removed from the
     * scheduler before it is deleted from storage.
     */
    @DELETE
    @Path("/{scheduledIssueId}")
    public Response deleteScheduledIssue(@PathParam("scheduledIssueId") Integer scheduledIssueId) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        // An ActiveObjectsException from either call ends the request as 404 with the exception as
        // the body, and it can come after unScheduleJob has already run; success returns 204 with
        // no body.
        try {
            jobScheduler.unScheduleJob(scheduledIssueId);
            scheduledJobService.delete(scheduledIssueId);
        } catch (ActiveObjectsException aoe) {
            return Response.status(NOT_FOUND).entity(aoe).build();
        }

        return Response.status(NO_CONTENT).build();
    }

    /**
     * Clones one job, optionally into another project given by key, under a new name and
     * description, then schedules the clone and returns its id.
     */
    @POST
    @Path("/clone")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response cloneScheduledIssue(CloneDataBean cloneDataBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateLicense();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(cloneDataBean.getScheduledIssueId());
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        // If the key matches a project, plugin access for that project is checked and the loaded
        // job's project id is switched to it in memory; an unknown or absent key leaves the job in
        // its own project.
        final Project project = projectManager.getProjectByCurrentKey(cloneDataBean.getCloneProject());
        if(project != null && project.getId() != null) {
            Long projectId = project.getId();
            restValidators.validatePluginAccessPermission(user, projectId);
            //Sets a new project ID
            scheduledJob.setProjectId(projectId);
        }
        //Validates if user can create a Issue on current scheduledJob Project
        restValidators.validateCreateIssueProjectPermission(user, scheduledJob.getProjectId());
        // When the permission service refuses the current user for this job, the method answers
        // 200 with an empty body and no clone is made.
        if(!permissionService.hasPermissionForCurrentUser(scheduledJob)) {
            return Response.ok().build();
        }


        // A true result from validateCloneDataBean means the clone data is rejected, and the
        // method answers 412 without cloning.
        if(restValidators.validateCloneDataBean(cloneDataBean, scheduledJob)) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }

        // The clone is made from the loaded job, with the project id chosen above, and it is
        // scheduled under its own new id; the source job's scheduler entry is not touched.
        ScheduledJob createdScheduledJob = scheduledJobService.clone(scheduledJob, cloneDataBean.getCloneName(), cloneDataBean.getCloneDescription());
        jobScheduler.scheduleJob(createdScheduledJob.getId());
        return Response.ok(createdScheduledJob.getId()).build();
    }

    /**
     * Clones several jobs into one target project identified by key, adding a name prefix, and
     * returns the ids of the new jobs after scheduling each of them.
     */
    @POST
    @Path("/clone/bulk")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response bulkCloneScheduledIssue(BulkCloneRequestBean bulkCloneRequestBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateLicense();
        // Every requested id goes through validateScheduledJobExist before any permission check or
        // cloning, and the target project is resolved from its key next.
        List<ScheduledJob> scheduledJobs = bulkCloneRequestBean.getScheduledIssuesIds()
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .collect(Collectors.toList());
        Project project = restValidators.validateProjectExists(bulkCloneRequestBean.getCloneProjectKey());

        //Validates global user permissions
        restValidators.validatePluginAccessPermission(user, project.getId());
        restValidators.validateCreateIssueProjectPermission(user, project.getId());

        //Validates permissions for every scheduledJobs
        restValidators.validateScheduledJobsAccessPermission(user, scheduledJobs);

        //Validates whether groups of clones will not collide with already created scheduledIssues
        List<String> invalidSINames = validationService.validateScheduledJobNames(scheduledJobs, bulkCloneRequestBean.getPrefix(), project.getId());
        if(CollectionUtils.isNotEmpty(invalidSINames))
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(invalidSINames).build();

        List<ScheduledJob> clonedScheduledJobs;

        // Three description rules: when getIsContainsPrefixForDesc is set, each description gets
        // the description prefix in front (prefix "Copy: " on "Weekly report" gives "Copy: Weekly
        // report"); otherwise an empty description keeps each original description; otherwise the
        // given description replaces all of them.
        if (bulkCloneRequestBean.getIsContainsPrefixForDesc()) {
            // The ArrayList copy is shallow, so setDescription changes the same ScheduledJob
            // objects that were loaded above, not separate copies.
            List<ScheduledJob> tempScheduledJobs = new ArrayList<>(scheduledJobs);
            tempScheduledJobs.forEach(e -> e.setDescription(bulkCloneRequestBean.getPrefixForDescription() + e.getDescription()));
            clonedScheduledJobs = scheduledJobService.bulkClone(
                    tempScheduledJobs,
                    bulkCloneRequestBean.getPrefix(),
                    project.getId());
        } else if (StringUtils.isEmpty(bulkCloneRequestBean.getDescription())) {
            clonedScheduledJobs = scheduledJobService.bulkClone(
                    scheduledJobs,
                    bulkCloneRequestBean.getPrefix(),
                    project.getId());
        } else {
            clonedScheduledJobs = scheduledJobService.bulkClone(
                    scheduledJobs,
                    bulkCloneRequestBean.getPrefix(),
                    bulkCloneRequestBean.getDescription(),
                    project.getId());
        }

        // Ids are collected in the order bulkClone returns the clones, and each one is scheduled
        // in that order before the list is returned.
        List<Integer> clonedScheduledIssuesIds = clonedScheduledJobs.stream().map(ScheduledJob::getId).collect(Collectors.toList());
        clonedScheduledIssuesIds.forEach(jobScheduler::scheduleJob);

        return Response.ok(clonedScheduledIssuesIds).build();
    }

    /**
     * Enables or disables several jobs at once and returns the ids of the jobs that
     * ScheduledJobService reports as updated.
     */
    @POST
    @Path("/changeState/bulk")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response bulkChangeStateScheduledIssue(BulkChangeStateRequestBean bulkChangeStateRequestBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateLicense();

        // As in bulk cloning, every id must exist and the project key must resolve before any
        // permission check runs; the project is used only for the plugin access check.
        List<ScheduledJob> scheduledJobs = bulkChangeStateRequestBean.getScheduledIssuesIds()
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .collect(Collectors.toList());
        Project project = restValidators.validateProjectExists(bulkChangeStateRequestBean.getProjectKey());

        //Validates global user permissions
        restValidators.validatePluginAccessPermission(user, project.getId());

        //Validates permissions for every scheduledJobs
        restValidators.validateScheduledJobsAccessPermission(user, scheduledJobs);

        // The getDisable flag from the request is passed through as the new state for every listed
        // job.
        List<ScheduledJob> updatedScheduledJobs = scheduledJobService.updateScheduledJobsState(
                scheduledJobs, bulkChangeStateRequestBean.getDisable());

        List<Integer> changedStateScheduledIssuesIds = updatedScheduledJobs.stream().map(ScheduledJob::getId).collect(Collectors.toList());

        return Response.ok(changedStateScheduledIssuesIds).build();
    }

    /**
     * Runs the selected jobs immediately, outside their triggers, and returns one fire history
     * bean per run in request order.
     */
    @POST
    @Path("/fire")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fireScheduledIssue(SelectedScheduledIssuesBean selectedScheduledIssuesBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateLicense();
        // The id list is collected first and every job is checked before any execution starts, so
        // a failing check on the third of three jobs stops the request before the first one runs.
        List<ScheduledJob> scheduledJobs = selectedScheduledIssuesBean
                .getScheduledIssueIdsToExecute().stream()
                .map(restValidators::validateScheduledJobExist)
                .collect(Collectors.toList());
        scheduledJobs.forEach(scheduledJob -> {
            restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
            restValidators.validateScheduledJobAccessPermission(user, scheduledJob);
        });

        // executeManually runs each job in turn and its returned history entry is converted
        // straight to a bean; with three ids the response holds three beans in request order.
        List<FireHistoryEntryBean> fireHistoryEntryBeans =
                scheduledJobs.stream()
                        .map(scheduledJobExecutionService::executeManually)
                        .map(theSchedulerBeanHelper::getFireHistoryEntryBean)
                        .collect(toList());

        return Response.ok(fireHistoryEntryBeans).build();



    }

    /**
     * Replaces a job's triggers and calendar together and re-registers it with the scheduler,
     * returning the updated job as a bean.
     */
    @PUT
    @Path("/{scheduledIssueId}/trigger")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTriggersForScheduledIssue(List<TriggerBean> triggerBeans,
                                                    @PathParam("scheduledIssueId") Integer scheduledIssueId,
                                                    @QueryParam("calendarId") Integer calendarId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateLicense();
        final ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        final List<Trigger> triggerList = theSchedulerBeanHelper.getTriggers(triggerBeans);
        // The calendar is optional: an empty Optional stores null, which removes any calendar from
        // the job, so calling without a calendarId detaches it.
        final Optional<Calendar> calendar = calendarService.readCalendar(calendarId);

        scheduledJob.setCalendar(calendar.orElse(null));
        scheduledJob.setTriggers(triggerList);

        // The job is unscheduled before it is stored and scheduled again from the id of the stored
        // result, so the scheduler entry is rebuilt from the new triggers and calendar.
        jobScheduler.unScheduleJob(scheduledJob.getId());
        ScheduledJob newScheduledJob = scheduledJobService.update(scheduledJob);
        jobScheduler.scheduleJob(newScheduledJob.getId());




        ScheduledIssueBean scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(newScheduledJob);
        return Response.ok(scheduledIssueBean).build();

    }

    /**
     * Returns a job's current triggers as beans; reading them needs both plugin access and access
     * to this job.
     */
    @GET
    @Path("/{scheduledIssueId}/trigger")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTriggers(@PathParam("scheduledIssueId") Integer scheduledIssueId) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        final ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        final List<Trigger> triggers = scheduledJob.getTriggers();
        final List<TriggerBean> triggerBeans = theSchedulerBeanHelper.getTriggerBeans(triggers);

        return Response.ok(triggerBeans).build();
    }

    /**
     * Returns the issue template's stored fields as beans, converted from the map keyed by field
     * id.
     */
    @GET
    @Path("/{scheduledIssueId}/field")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFields(@PathParam("scheduledIssueId") Integer scheduledIssueId) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        Map<String, Field> fields = scheduledIssue.getFields();
        List<FieldBean> fieldBeans = theSchedulerBeanHelper.getFieldBeans(fields);

        return Response.ok(fieldBeans).build();
    }


    /**
     * Returns the issue template's params as beans; each map entry holds a list, since one key can
     * carry several Param values.
     */
    @GET
    @Path("/{scheduledIssueId}/param")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getParams(@PathParam("scheduledIssueId") Integer scheduledIssueId) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        Map<String, List<Param>> params = scheduledIssue.getParams();
        List<ParamBean> paramBeans = theSchedulerBeanHelper.getParamBeans(params);

        return Response.ok(paramBeans).build();
    }



    /**
     * Returns the most recent fire history entries for the selected jobs, capped by both the
     * request limit and a global maximum.
     */
    @GET
    @Path("/created-issues-selected")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCreatedIssuesForSelectedScheduledIssues(
            @QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
            @DefaultValue("10") @QueryParam("limit") Integer limit) {

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES).get();

        // The smaller of the two wins, so a request for 50 entries with a global maximum of 20
        // returns at most 20; without a limit parameter the default is 10.
        int finalLimit = Math.min(limit,globalLimit);

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // Each id must exist and the user needs plugin access for each job's project; per-job
        // access is not checked by this read.
        scheduledIssuesIds.stream()
                .map(restValidators::validateScheduledJobExist)
                .forEach(scheduledJob -> {
                    restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
                });

        List<FireHistoryEntry> createdIssueEntries = fireHistoryService
                .getFireHistoryEntriesForScheduledJobs(scheduledIssuesIds, finalLimit);

        // Entries that the bean helper converts to null are dropped, so the response can hold
        // fewer beans than the limit.
        List<FireHistoryEntryBean> createdIssueEntriesBean =
                createdIssueEntries
                        .stream()
                        .map(theSchedulerBeanHelper::getFireHistoryEntryBean)
                        .filter(Objects::nonNull)
                        .collect(toList());

        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean <>(createdIssueEntriesBean);

        return Response.ok(bean).build();
    }

    /**
     * Returns fire history entries for the selected jobs from the start of a given day onward,
     * flagging when the global maximum was hit.
     */
    @GET
    @Path("/created-issues-selected/limit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCreatedIssuedForSelectedScheduledIssuesLimitedByStartDate(
            @QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
            @QueryParam("date") String startDate) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // The date must be a yyyy-MM-dd string; it is read as the start of that day in the
        // logged-in user's time zone, and an absent or malformed value throws while parsing.
        ZonedDateTime zonedStartDate = ZonedDateTime.of(LocalDate.parse(startDate, ISO_LOCAL_DATE).atStartOfDay(),
                timeZoneManager.getLoggedInUserTimeZone().toZoneId());

        scheduledIssuesIds.stream()
                .map(restValidators::validateScheduledJobExist)
                .forEach(scheduledJob -> {
                    restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
                });

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES).get();
        // Each job is queried separately with the global maximum as its own limit, and the per-job
        // lists are flattened into one response list in request order.
        List<FireHistoryEntryBean> createdIssueBeans = scheduledIssuesIds
                .stream()
                .map(scheduledJobId -> fireHistoryService
                        .getFireHistoryEntryForScheduledJobSinceStartDate(scheduledJobId,
                                Timestamp.from(zonedStartDate.toInstant()),
                                globalLimit))
                .flatMap(Collection::stream)
                .map(theSchedulerBeanHelper::getFireHistoryEntryBean)
                .filter(Objects::nonNull)
                .collect(toList());

        // The flag compares the size of the combined list with the global maximum; with a maximum
        // of 100 and one selected job returning 100 entries, limitReached is true.
        boolean limitReached = createdIssueBeans.size() == globalLimit;
        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean <>(createdIssueBeans, limitReached);

        return Response.ok(bean).build();
    }

    /**
     * Returns the latest failed executions across all jobs; limited to global administrators, with
     * the request limit (default 500) capped by the failed-executions maximum.
     */
    @GET
    @Path("/failed-executions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllFailedIssues(@QueryParam("limit") @DefaultValue("500") int limit) {

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES).get();
        limit = Math.min(limit, globalLimit);
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        List<FireHistoryEntry> fireHistory =
                fireHistoryService.getFireHistoryEntriesByResult(limit, FireHistoryEntryEntity.ExecutionResult.FAILED);


        List<FireHistoryEntryBean> fireHistoryEntryBeans = fireHistory
                .stream()
                .map(theSchedulerBeanHelper::getFireHistoryEntryBean)
                .collect(toList());

        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean <>(fireHistoryEntryBeans);

        return Response.ok(bean).build();
    }

    /**
     * Returns failed executions from a given point in time, with the time passed as a numeric
     * timestamp and converted by validateTimestamp.
     */
    @GET
    @Path("/failed-executions/limit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllFailedIssuesBySinceDate(@QueryParam("date") Long dateTimestampValue) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        Timestamp dateTimestamp = restValidators.validateTimestamp(dateTimestampValue);

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES).get();
        List<FireHistoryEntry> fireHistoryEntries =
                fireHistoryService.getFireHistoryEntriesByExecutionResultFromDateDescending(
                        dateTimestamp,
                        FireHistoryEntryEntity.ExecutionResult.FAILED,
                        globalLimit);

        // Here null entries are removed before conversion, and limitReached is true when the
        // number of returned beans equals the global maximum.
        List<FireHistoryEntryBean> fireHistoryEntryBeans = fireHistoryEntries
                .stream()
                .filter(Objects::nonNull)
                .map(theSchedulerBeanHelper::getFireHistoryEntryBean)
                .collect(toList());

        boolean limitReached = fireHistoryEntryBeans.size() == globalLimit;
        EntriesBean<FireHistoryEntryBean> bean = new EntriesBean <>(fireHistoryEntryBeans, limitReached);

        return Response.ok(bean).build();
    }

    /**
     * Returns upcoming fire times per job, either for one project's active jobs visible to the
     * user or, without a project id, for all active jobs, which needs the global administer
     * permission.
     */
    @GET
    @Path("/fire-times")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFireTimesForScheduledIssues(@QueryParam("projectId") Long projectId,
                                                   @QueryParam("limit") Integer limit){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        final List<ScheduledJob> scheduledJobs;
        if(projectId != null) {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            scheduledJobs = scheduledJobService.readActiveForProjectAndUser(projectId, user);
        } else {
            restValidators.validateAdministerGlobalPermission(user);
            scheduledJobs = scheduledJobService.readAllActiveMin();
        }

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();
        // limit is unboxed here, so the request must supply it; a limit of 30 with a global
        // maximum of 10 yields at most 10 fire times per job.
        limit = Math.min(limit, globalLimit);

        final Map<ScheduledJob,List<TriggerFutureFireTime>> fires = triggerService.getFutureFireTimes(scheduledJobs, limit);

        // Unlike the other fire-time endpoints, the map built from the jobs returned by
        // readAllActiveMin or readActiveForProjectAndUser is passed through getEntireScheduledJobs
        // before conversion.
        Map<ScheduledJob, List<TriggerFutureFireTime>> entireFutureFireTime = scheduledJobService.getEntireScheduledJobs(fires);

        List<FutureFireBean> fireBeans = theSchedulerBeanHelper.getFutureFireBeans(entireFutureFireTime);
        EntriesBean<FutureFireBean> bean = new EntriesBean <>(fireBeans);

        return Response.ok(bean).build();
    }

    /**
     * Returns upcoming fire times up to a date given as a string, interpreted by TriggerService,
     * with the global maximum passed down as the cap.
     */
    @GET
    @Path("/fire-times/limit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFireTimesForScheduledIssuesByEndDate(@QueryParam("date") String dateLimit,
                                                            @QueryParam("projectId") Long projectId){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();
        final List<ScheduledJob> scheduledJobs;
        if(projectId == null) {
            restValidators.validateAdministerGlobalPermission(user);
            // Without a project id, this variant reads active jobs through
            // readAllActiveWithTrigger, not readAllActiveMin as the count-limited variant does.
            scheduledJobs = scheduledJobService.readAllActiveWithTrigger();
        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            scheduledJobs = scheduledJobService.readActiveForProjectAndUser(projectId, user);
        }

        FutureFireTimes futureFireTimes = triggerService
                .getFutureFireTimesLimitedByDate(scheduledJobs, dateLimit, globalLimit);
        List<FutureFireBean> futureFireBeans =
                theSchedulerBeanHelper.getFutureFireBeans(futureFireTimes.getFires());
        // The flag is set when the number of beans equals the global maximum; the selected-job
        // variant below takes its flag from FutureFireTimes.isOverTheLimit instead.
        boolean limitReached = futureFireBeans.size() == globalLimit;
        EntriesBean<FutureFireBean> bean = new EntriesBean <>(futureFireBeans, limitReached);

        return Response.ok(bean).build();
    }

    /**
     * Returns upcoming fire times for the selected jobs, with a default per-job limit of 10 capped
     * by the global maximum.
     */
    @GET
    @Path("/fire-times-selected")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFireTimesForSelectedScheduledIssue
            (@QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
             @DefaultValue("10") @QueryParam("limit") Integer limit) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();

        int finalLimit = Math.min(limit,globalLimit);

        // Disabled jobs are dropped after the existence check and before the access check, so a
        // disabled job in the list adds no fire times and is never permission-checked.
        List<ScheduledJob> scheduledJobList =  scheduledIssuesIds
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .filter(scheduledJob -> !scheduledJob.getDisabled())
                .collect(Collectors.toList());
        scheduledJobList.forEach(scheduledJob -> {
            restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        });


        Map<ScheduledJob,List<TriggerFutureFireTime>> fires = triggerService.getFutureFireTimes(scheduledJobList, finalLimit);

        List<FutureFireBean> futureFireBeans = theSchedulerBeanHelper.getFutureFireBeans(fires);
        EntriesBean<FutureFireBean> bean = new EntriesBean <>(futureFireBeans);

        return Response.ok(bean).build();
    }

    /**
     * Returns upcoming fire times for the selected enabled jobs up to a date string, and reports
     * whether TriggerService stopped at the global maximum.
     */
    @GET
    @Path("/fire-times-selected/limit")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFireTimesForScheduledIssueByEndDate
            (@QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
             @QueryParam("date") String dateLimit) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();

        List<ScheduledJob> scheduledJobList =  scheduledIssuesIds
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .filter(scheduledJob -> !scheduledJob.getDisabled())
                .collect(Collectors.toList());
        scheduledJobList.forEach(scheduledJob -> {
            restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        });


        FutureFireTimes futureFireTimes = triggerService
                .getFutureFireTimesLimitedByDate(scheduledJobList, dateLimit, globalLimit);
        List<FutureFireBean> futureFireBeans =
                theSchedulerBeanHelper.getFutureFireBeans(futureFireTimes.getFires());
        // The over-limit flag comes from FutureFireTimes itself rather than from comparing bean
        // counts with the maximum.
        EntriesBean<FutureFireBean> bean = new EntriesBean <>(futureFireBeans, futureFireTimes.isOverTheLimit());

        return Response.ok(bean).build();
    }

    /**
     * Builds the same fire-time rows as the count-limited JSON endpoint, filters them by free text
     * and streams them as a CSV download.
     */
    @GET
    @Path("/fire-times/csv")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFireTimesForScheduledIssuesInCSVFile(@QueryParam("projectId") Long projectId,
                                                            @QueryParam("limit") Integer limit,
                                                            @QueryParam("filterText") String filterText){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        final List<ScheduledJob> scheduledJobs;
        if(projectId == null) {
            restValidators.validateAdministerGlobalPermission(user);
            // Job selection uses readAllActiveWithTrigger for all projects and
            // readActiveForProjectAndUser for one project, the same as the date-limited endpoints.
            scheduledJobs = scheduledJobService.readAllActiveWithTrigger();
        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            scheduledJobs = scheduledJobService.readActiveForProjectAndUser(projectId, user);
        }

        int globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();
        limit = Math.min(limit, globalLimit);

        // The map of fire times is converted to beans directly, without the getEntireScheduledJobs
        // step that the JSON endpoint applies.
        Map<ScheduledJob,List<TriggerFutureFireTime>> fires = triggerService.getFutureFireTimes(scheduledJobs, limit);

        List<FutureFireBean> fireBeans = theSchedulerBeanHelper.getFutureFireBeans(fires);

        /*if filterWithProjectKey then filter option is on All Project whereas filter on Single Project is filterWithoutProjectKey*/
        fireBeans = projectId == null
                ? upcomingExecutionsFilteringService.filterWithProjectKey(fireBeans, filterText)
                : upcomingExecutionsFilteringService.filterWithoutProjectKey(fireBeans, filterText);
        // The beans are handed to the streaming output, which writes the CSV into the response
        // body when the container serialises it, after this method has returned.
        FutureExecutionsStreamingOutput futureExecutionsStreamingOutput =
                new FutureExecutionsStreamingOutput(fireBeans);

        return Response
                .ok(futureExecutionsStreamingOutput)
                .header(HEADER_NAME_CONTENT_DISPOSITION, HEADER_ATTACHMENT_AND_FILENAME)
                .build();

    }

    /**
     * Date-limited CSV export: same job selection and filtering as the count-limited CSV endpoint,
     * with fire times bounded by the date string and the global maximum.
     */
    @GET
    @Path("/fire-times/csv/limit")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFireTimesForScheduledIssuesByEndDateInCSVFile(@QueryParam("projectId") Long projectId,
                                                                     @QueryParam("date") String dateLimit,
                                                                     @QueryParam("filterText") String filterText){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();
        final List<ScheduledJob> scheduledJobs;
        if(projectId == null) {
            restValidators.validateAdministerGlobalPermission(user);
            scheduledJobs = scheduledJobService.readAllActiveWithTrigger();
        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            scheduledJobs = scheduledJobService.readActiveForProjectAndUser(projectId, user);
        }

        FutureFireTimes futureFireTimes = triggerService
                .getFutureFireTimesLimitedByDate(scheduledJobs, dateLimit, globalLimit);
        List<FutureFireBean> fireBeans =
                theSchedulerBeanHelper.getFutureFireBeans(futureFireTimes.getFires());

        /*if filterWithProjectKey then filter option is on All Project whereas filter on Single Project is filterWithoutProjectKey*/
        fireBeans = projectId == null
                ? upcomingExecutionsFilteringService.filterWithProjectKey(fireBeans, filterText)
                : upcomingExecutionsFilteringService.filterWithoutProjectKey(fireBeans, filterText);
        // Whether the date query stopped at the global maximum is not written into the CSV; only
        // the filtered rows are streamed.
        FutureExecutionsStreamingOutput futureExecutionsStreamingOutput =
                new FutureExecutionsStreamingOutput(fireBeans);

        return Response
                .ok(futureExecutionsStreamingOutput)
                .header(HEADER_NAME_CONTENT_DISPOSITION, HEADER_ATTACHMENT_AND_FILENAME)
                .build();
    }

    /**
     * CSV export for selected jobs: disabled jobs are dropped, the per-job limit is capped by the
     * global maximum, and rows are always filtered with the variant that can match project keys,
     * since the selection can span projects.
     */
    @GET
    @Path("/fire-times-selected/csv")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFireTimesForSelectedScheduledIssueInCSVFile
            (@QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
             @QueryParam("limit") Integer limit,
             @QueryParam("filterText") String filterText) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();

        // limit has no default here and is unboxed by Math.min, so the request must include it.
        int finalLimit = Math.min(limit,globalLimit);

        List<ScheduledJob> scheduledJobList =  scheduledIssuesIds
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .filter(scheduledJob -> !scheduledJob.getDisabled())
                .collect(Collectors.toList());
        scheduledJobList.forEach(scheduledJob -> {
            restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        });


        Map<ScheduledJob,List<TriggerFutureFireTime>> fires = triggerService.getFutureFireTimes(scheduledJobList, finalLimit);

        List<FutureFireBean> fireBeans = theSchedulerBeanHelper.getFutureFireBeans(fires);

        /*Filter option is on by project*/
        fireBeans = upcomingExecutionsFilteringService.filterWithProjectKey(fireBeans, filterText);

        FutureExecutionsStreamingOutput futureExecutionsStreamingOutput =
                new FutureExecutionsStreamingOutput(fireBeans);

        return Response
                .ok(futureExecutionsStreamingOutput)
                .header(HEADER_NAME_CONTENT_DISPOSITION, HEADER_ATTACHMENT_AND_FILENAME)
                .build();
    }

    /**
     * Date-limited CSV export for selected enabled jobs, filtered the same way as the
     * count-limited selected export.
     */
    @GET
    @Path("/fire-times-selected/csv/limit")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFireTimesForSelectedScheduledIssueByEndDateInCSVFile
            (@QueryParam("scheduledIssueId") List<Integer> scheduledIssuesIds,
             @QueryParam("date") String dateLimit,
             @QueryParam("filterText") String filterText) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer globalLimit = jiraPropertyService.getGlobalIntegerProperty(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS).get();

        List<ScheduledJob> scheduledJobList =  scheduledIssuesIds
                .stream()
                .map(restValidators::validateScheduledJobExist)
                .filter(scheduledJob -> !scheduledJob.getDisabled())
                .collect(Collectors.toList());
        scheduledJobList.forEach(scheduledJob -> {
            restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        });


        FutureFireTimes futureFireTimes = triggerService
                .getFutureFireTimesLimitedByDate(scheduledJobList, dateLimit, globalLimit);
        List<FutureFireBean> fireBeans =
                theSchedulerBeanHelper.getFutureFireBeans(futureFireTimes.getFires());

        /*Filter option is on by project*/
        fireBeans = upcomingExecutionsFilteringService.filterWithProjectKey(fireBeans, filterText);

        FutureExecutionsStreamingOutput futureExecutionsStreamingOutput =
                new FutureExecutionsStreamingOutput(fireBeans);

        return Response
                .ok(futureExecutionsStreamingOutput)
                .header(HEADER_NAME_CONTENT_DISPOSITION, HEADER_ATTACHMENT_AND_FILENAME)
                .build();
    }

    /**
     * Lists the issue fields that can be set for a job's issue template under a given issue type,
     * as rendered for the job's creator.
     */
    @GET
    @Path("/{scheduledIssueId}/issue-fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueFields(@PathParam("scheduledIssueId") Integer scheduledIssueId, @QueryParam("issueTypeId") String issueTypeId) {

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user,scheduledJob);

        // The project is the job's stored project and the issue type must belong to it; both
        // checks return the resolved objects used to build the probe issue.
        Project project = restValidators.validateProjectExist(scheduledJob.getProjectId());
        IssueType issueType = restValidators.validateIssueTypeExist(project, issueTypeId);

        // An unsaved in-memory issue carries the project and issue type so the renderer can work
        // out the field layout; a sub-task type also gets the placeholder parent id.
        final MutableIssue issue = issueFactory.getIssue();
        issue.setProjectObject(project);
        issue.setIssueType(issueType);
        if (issueType.isSubTask()) {
            issue.setParentId(DUMP_ISSUE_ID);
        }

        // Fields are rendered for the user who created the job, looked up by key, not for the
        // caller, so the list reflects what the creator can set.
        ApplicationUser creatorUser = userManager.getUserByKey(scheduledJob.getCreatedBy());
        List<IssueField> fields = jiraFieldRendererService.getFields(issue, creatorUser, scheduledJob);
        List<IssueFieldBean> issueFieldBeans = fields.stream()
                .map(theSchedulerBeanHelper::getIssueFieldBean)
                .collect(Collectors.toList());

        return Response.ok(issueFieldBeans).build();
    }

    /**
     * Replaces a job's share settings with those in the body and returns the request body
     * unchanged as confirmation, without reading the stored state back.
     */
    @PUT
    @Path("/{scheduledIssueId}/share")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response editSiShareSettings(
            @PathParam("scheduledIssueId") Integer scheduledJobId,
            ScheduledIssueShareBean sharedSIBean
    ) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledJobId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
        restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

        // The bean is converted to a ScheduledJobShare and stored in one call to
        // ScheduledJobService.
        ScheduledJobShare sharedSI = theSchedulerBeanHelper.getSharedSI(sharedSIBean);
        scheduledJobService.updateScheduledJobShare(scheduledJob, sharedSI);

        return Response.ok(sharedSIBean).build();
    }

    /**
     * Lists every project role known to Jira, each marked as shared or not for the given job.
     */
    @GET
    @Path("/{scheduledIssueId}/share/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectRolesForSI(
            @PathParam("scheduledIssueId") Integer scheduledIssueId
    ) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);

        Collection<ProjectRole> projectRole = projectRoleManager.getProjectRoles();

        // A role is marked shared when its id appears in the job's share; with roles 1, 2 and 3
        // and shared ids [2], only the bean for role 2 is marked.
        List<SharedRole> sharedRoles = scheduledJob.getShare().getRoles();
        List<Long> sharedRolesIds = sharedRoles.stream().map(SharedRole::getRoleId).collect(Collectors.toList());

        List<ProjectRoleBean> projectRolesBeans = projectRole.stream()
                .map(role -> theSchedulerBeanHelper.getProjectRoleBean(role, sharedRolesIds.contains(role.getId())))
                .collect(Collectors.toList());

        return Response.ok(projectRolesBeans).build();
    }

    /**
     * Returns the statuses that WorkflowService reports next to the initial status for a project
     * and issue type, each converted to a StatusBean.
     */
    @GET
    @Path("/initialStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableSIInitialStatuses(
            @QueryParam("projectId") Long projectId,
            @QueryParam("issueTypeId") String issueTypeId
    ) {
        // The project id and issue type id are resolved through validators that return the Project
        // and IssueType passed to WorkflowService.
        Project project = restValidators.validateProjectExist(projectId);
        IssueType issueType = restValidators.validateIssueTypeExist(project, issueTypeId);

        List<StatusBean> statusBeanList = workflowService.getStatusesNextToInitial(project, issueType)
                .stream()
                .map(theSchedulerBeanHelper::getStatusBean)
                .collect(toList());
        return Response.ok(statusBeanList).build();
    }


    /**
     * Entry point for building a resource without the injection framework; every dependency not
     * set on the builder is passed to the constructor as null.
     */
    public static ScheduledIssueResourceBuilder builder() {
        return new ScheduledIssueResourceBuilder();
    }

    /**
     * Mutable builder that keeps one field per constructor parameter; adding a dependency to the
     * resource needs a field, a setter and a slot in build in the same position as in the
     * constructor.
     */
    public static class ScheduledIssueResourceBuilder {
        private ScheduledJobExecutionService scheduledJobExecutionService;
        private FireHistoryService fireHistoryService;
        private TriggerService triggerService;
        private CalendarService calendarService;
        private TheSchedulerBeanService theSchedulerBeanHelper;
        private ScheduledIssueResourceValidators restValidators;
        private ScheduledIssueService scheduledIssueService;
        private ScheduledJobService scheduledJobService;
        private JobScheduler jobScheduler;
        private IssueFieldParamService issueFieldParamHelper;
        private JiraFieldRendererService jiraFieldRendererService;
        private JiraPropertyService jiraPropertyService;
        private UpcomingExecutionsFilteringService upcomingExecutionsFilteringService;
        private ValidationService validationService;
        private SubTaskManager subTaskManager;
        private IssueFactory issueFactory;
        private IssueManager issueManager;
        private IssueTypeManager issueTypeManager;
        private FieldManager fieldManager;
        private FieldScreenRendererFactory fieldScreenRendererFactory;
        private ProjectManager projectManager;
        private JiraAuthenticationContext jiraAuthenticationContext;
        private TimeZoneManager timeZoneManager;
        private UserManager userManager;
        private I18nHelper i18n;
        private ProjectRoleManager projectRoleManager;
        private WorkflowService workflowService;
        private PermissionService permissionService;

        /**
         * The constructor is package-private, so code outside this package obtains a builder only
         * through ScheduledIssueResource.builder().
         */
        ScheduledIssueResourceBuilder() {
        }

        /**
         * Each setter stores its argument and returns this so calls can be chained; a later call
         * for the same dependency overwrites the earlier value.
         */
        public ScheduledIssueResourceBuilder scheduledJobExecutionService(ScheduledJobExecutionService scheduledJobExecutionService) {
            this.scheduledJobExecutionService = scheduledJobExecutionService;
            return this;
        }

        public ScheduledIssueResourceBuilder fireHistoryService(FireHistoryService fireHistoryService) {
            this.fireHistoryService = fireHistoryService;
            return this;
        }

        public ScheduledIssueResourceBuilder triggerService(TriggerService triggerService) {
            this.triggerService = triggerService;
            return this;
        }

        public ScheduledIssueResourceBuilder calendarService(CalendarService calendarService) {
            this.calendarService = calendarService;
            return this;
        }

        public ScheduledIssueResourceBuilder theSchedulerBeanHelper(TheSchedulerBeanService theSchedulerBeanHelper) {
            this.theSchedulerBeanHelper = theSchedulerBeanHelper;
            return this;
        }

        public ScheduledIssueResourceBuilder restValidators(ScheduledIssueResourceValidators restValidators) {
            this.restValidators = restValidators;
            return this;
        }

        public ScheduledIssueResourceBuilder scheduledIssueService(ScheduledIssueService scheduledIssueService) {
            this.scheduledIssueService = scheduledIssueService;
            return this;
        }

        public ScheduledIssueResourceBuilder scheduledJobService(ScheduledJobService scheduledJobService) {
            this.scheduledJobService = scheduledJobService;
            return this;
        }

        public ScheduledIssueResourceBuilder jobScheduler(JobScheduler jobScheduler) {
            this.jobScheduler = jobScheduler;
            return this;
        }

        public ScheduledIssueResourceBuilder issueFieldParamHelper(IssueFieldParamService issueFieldParamHelper) {
            this.issueFieldParamHelper = issueFieldParamHelper;
            return this;
        }

        public ScheduledIssueResourceBuilder jiraFieldRendererService(JiraFieldRendererService jiraFieldRendererService) {
            this.jiraFieldRendererService = jiraFieldRendererService;
            return this;
        }

        public ScheduledIssueResourceBuilder jiraPropertyService(JiraPropertyService jiraPropertyService) {
            this.jiraPropertyService = jiraPropertyService;
            return this;
        }

        public ScheduledIssueResourceBuilder upcomingExecutionsFilteringService(UpcomingExecutionsFilteringService upcomingExecutionsFilteringService) {
            this.upcomingExecutionsFilteringService = upcomingExecutionsFilteringService;
            return this;
        }

        public ScheduledIssueResourceBuilder validationService(ValidationService validationService) {
            this.validationService = validationService;
            return this;
        }

        public ScheduledIssueResourceBuilder subTaskManager(SubTaskManager subTaskManager) {
            this.subTaskManager = subTaskManager;
            return this;
        }

        public ScheduledIssueResourceBuilder issueFactory(IssueFactory issueFactory) {
            this.issueFactory = issueFactory;
            return this;
        }

        public ScheduledIssueResourceBuilder issueManager(IssueManager issueManager) {
            this.issueManager = issueManager;
            return this;
        }

        public ScheduledIssueResourceBuilder issueTypeManager(IssueTypeManager issueTypeManager) {
            this.issueTypeManager = issueTypeManager;
            return this;
        }

        public ScheduledIssueResourceBuilder fieldManager(FieldManager fieldManager) {
            this.fieldManager = fieldManager;
            return this;
        }

        public ScheduledIssueResourceBuilder fieldScreenRendererFactory(FieldScreenRendererFactory fieldScreenRendererFactory) {
            this.fieldScreenRendererFactory = fieldScreenRendererFactory;
            return this;
        }

        public ScheduledIssueResourceBuilder projectManager(ProjectManager projectManager) {
            this.projectManager = projectManager;
            return this;
        }

        public ScheduledIssueResourceBuilder jiraAuthenticationContext(JiraAuthenticationContext jiraAuthenticationContext) {
            this.jiraAuthenticationContext = jiraAuthenticationContext;
            return this;
        }

        public ScheduledIssueResourceBuilder timeZoneManager(TimeZoneManager timeZoneManager) {
            this.timeZoneManager = timeZoneManager;
            return this;
        }

        public ScheduledIssueResourceBuilder userManager(UserManager userManager) {
            this.userManager = userManager;
            return this;
        }

        public ScheduledIssueResourceBuilder i18n(I18nHelper i18n) {
            this.i18n = i18n;
            return this;
        }

        public ScheduledIssueResourceBuilder projectRoleManager(ProjectRoleManager projectRoleManager) {
            this.projectRoleManager = projectRoleManager;
            return this;
        }

        public ScheduledIssueResourceBuilder workflowService(WorkflowService workflowService) {
            this.workflowService = workflowService;
            return this;
        }

        public ScheduledIssueResourceBuilder permissionService(PermissionService permissionService) {
            this.permissionService = permissionService;
            return this;
        }

        /**
         * Arguments are passed by position in the constructor's order; any dependency never set
         * stays null, and the constructor stores it without checking.
         */
        public ScheduledIssueResource build() {
            return new ScheduledIssueResource(scheduledJobExecutionService, fireHistoryService, triggerService, calendarService,
                    theSchedulerBeanHelper, restValidators, scheduledIssueService, scheduledJobService, jobScheduler,
                    issueFieldParamHelper, jiraFieldRendererService, jiraPropertyService, upcomingExecutionsFilteringService,
                    validationService, subTaskManager, issueFactory, issueManager, issueTypeManager, fieldManager, fieldScreenRendererFactory,
                    projectManager, jiraAuthenticationContext, timeZoneManager, userManager, i18n, projectRoleManager, workflowService, permissionService);
        }

        /**
         * Describes the builder by listing every dependency with its own toString, printing null
         * for those not yet set.
         */
        @Override
        public String toString() {
            return "ScheduledIssueResource.ScheduledIssueResourceBuilder(scheduledJobExecutionService=" + this.scheduledJobExecutionService + ", fireHistoryService=" + this.fireHistoryService + ", triggerService=" + this.triggerService + ", calendarService=" + this.calendarService + ", theSchedulerBeanHelper=" + this.theSchedulerBeanHelper + ", restValidators=" + this.restValidators + ", scheduledIssueService=" + this.scheduledIssueService + ", scheduledJobService=" + this.scheduledJobService + ", jobScheduler=" + this.jobScheduler + ", issueFieldParamHelper=" + this.issueFieldParamHelper + ", jiraFieldRendererService=" + this.jiraFieldRendererService + ", jiraPropertyService=" + this.jiraPropertyService + ", upcomingExecutionsFilteringService=" + this.upcomingExecutionsFilteringService + ", validationService=" + this.validationService + ", subTaskManager=" + this.subTaskManager + ", issueFactory=" + this.issueFactory + ", issueManager=" + this.issueManager + ", issueTypeManager=" + this.issueTypeManager + ", fieldManager=" + this.fieldManager + ", fieldScreenRendererFactory=" + this.fieldScreenRendererFactory + ", projectManager=" + this.projectManager + ", jiraAuthenticationContext=" + this.jiraAuthenticationContext + ", timeZoneManager=" + this.timeZoneManager + ", userManager=" + this.userManager + ", i18n=" + this.i18n + ", projectRoleManager=" + this.projectRoleManager + ", workflowService=" + this.workflowService + ", permissionService=" + this.permissionService + ")";
        }
    }
}
