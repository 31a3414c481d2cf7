/*
 * Prepares and finishes the form that turns an existing Jira issue, a project, or nothing at all
 * into a scheduled job with one scheduled issue. doDefault checks the license and permissions,
 * fills a MutableIssue and a field-values map from the chosen issue or the project defaults, and
 * stores them with the creator key and a calendar id in the session form context. It then
 * redirects to the first form step. doExecute later reads that form context back, builds and saves
 * a ScheduledJob and a plain or subtask scheduled issue, schedules the job, copies each subtask of
 * the stored issue, and drops the form context. doDefault must run for a form id before doExecute,
 * since doExecute depends on the entries doDefault writes.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.fields.DueDateFieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

import webwork.action.ActionContext;

/**
 * Webwork form action. Request parameters arrive through the projectId and issueId setters. All
 * other state is kept in the form context, which is shared between the form steps under one form
 * id.
 */
@Scanned
public class CreateScheduledIssue extends TheSchedulerFormSupport {
    /**
     * Request parameter that selects the project path in doDefault. It is only used when issueId
     * is null, and it is also passed to the project calendar lookup.
     */
    private Long projectId;
    /**
     * Request parameter that takes precedence over projectId in doDefault. When it is set, the
     * existing issue is loaded and its values are copied into the form.
     */
    private Long issueId;
    private AccessManagerService accessManagerService;
    private CalendarService calendarService;
    private final JobScheduler jobScheduler;
    private ScheduledIssueService scheduledIssueService;
    private ScheduledJobService scheduledJobService;

    private TheSchedulerManager theSchedulerManager;
    private FieldWrapperHelper fieldWrapperHelper;


    private IssueFactory issueFactory;
    private IssueManager issueManager;

    private JiraAuthenticationContext jiraAuthenticationContext;

    private FieldManager fieldManager;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private ProjectManager projectManager;


    private PermissionManager permissionManager;

    private UserManager userManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private TimeZoneManager timeZoneManager;
    private StatusManager statusManager;
    private IssueFieldParamService issueFieldParamService;


    @Autowired
    public CreateScheduledIssue(@ComponentImport PageBuilderService pbs,
                                @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                                @ComponentImport IssueFactory issueFactory,
                                @ComponentImport IssueManager issueManager,
                                @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                JobScheduler jobScheduler,
                                @ComponentImport FieldManager fieldManager,
                                @ComponentImport IssueTypeSchemeManager issueTypeSchemeManager,
                                @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                                @ComponentImport ProjectManager projectManager,
                                @ComponentImport PermissionManager permissionManager,
                                @ComponentImport UserManager userManager,
                                @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                @ComponentImport TimeZoneManager timeZoneManager,
                                AccessManagerService accessManagerService,
                                CalendarService calendarService,
                                ScheduledIssueService scheduledIssueService,
                                ScheduledJobService scheduledJobService,
                                TheSchedulerManager theSchedulerManager,
                                FieldWrapperHelper fieldWrapperHelper,
                                @ComponentImport StatusManager statusManager,
                                IssueFieldParamService issueFieldParamService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jobScheduler = jobScheduler;
        this.fieldManager = fieldManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.timeZoneManager = timeZoneManager;
        this.accessManagerService = accessManagerService;
        this.calendarService = calendarService;
        this.scheduledIssueService = scheduledIssueService;
        this.scheduledJobService = scheduledJobService;
        this.theSchedulerManager = theSchedulerManager;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.statusManager = statusManager;
        this.issueFieldParamService = issueFieldParamService;
    }

    @Override
    public String doDefault() throws Exception {

        // The license is checked before the superclass step runs or any form-context entry is
        // written, so an unlicensed call leaves no form state behind.
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }
        super.doDefault();
        // Stores the creator's key once. The screen rendering below and in doExecute, and the
        // createdBy value of the saved job, then all refer to this same user.
        getFormContext().put("scheduledIssueCreatorKey", jiraAuthenticationContext.getLoggedInUser().getKey());
        Map<String, Object> fieldValuesHolder = new HashMap<String, Object>();

        // Starts from a blank issue. The admin path keeps it blank, the issue path replaces it
        // with the stored issue, and the project path gives it a project and an issue type.
        MutableIssue mutableIssue = issueFactory.getIssue();

        if (issueId != null) {
            // With no referer given, the form falls back to the absolute base URL as its return
            // location.
            if (getReferer() == null)
                setReferer(webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE));
            mutableIssue = issueManager.getIssueObject(issueId);
            // A missing issue stops the flow with an error before any permission check or
            // form-context write.
            if (mutableIssue == null) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.issue-deleted"));
                return ERROR;
            }
            Project project = mutableIssue.getProjectObject();

            //i have to check create issue permission
            boolean hasCreateIssuePermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, getLoggedInUser());
            // The create-issue permission is computed first, but plugin access is tested first. A
            // user who lacks both only sees the plugin-access messages.
            if (!accessManagerService.hasPluginAccessPermission(getLoggedInUser().getKey(), project.getKey())) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-permission"));
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.contact-administrators"));
                return ERROR;
            }else if(!hasCreateIssuePermission){
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.create-issue-permission.desc"));
                return ERROR;
            }
            // Flag read at the end of doExecute to send the user back to the project tab instead
            // of the job management page.
            getFormContext().put("preSelectedIssueId", true);
        } else if (projectId != null) {
            Project project = projectManager.getProjectObj(projectId);
            if (project == null) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.project.deleted-si-create"));
                return ERROR;
            }
            // The default return location is the scheduled-issues tab of this project.
            if (getReferer() == null)
                setReferer("/projects/" + project.getKey() + "?selectedItem=pl.com.tt.jira.plugin.theschedulerpro:scheduled-issues-project-tab-panel-link");


            ApplicationUser loggerInUser = getLoggedInUser();
            //i have to check create issue permission
            boolean hasCreateIssuePermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, loggerInUser);
            if (!accessManagerService.hasPluginAccessPermission(loggerInUser.getKey(), project.getKey())) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-permission"));
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.contact-administrators"));
                return ERROR;
            }else if(!hasCreateIssuePermission){
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.create-issue-permission.desc"));
                return ERROR;
            }
            // The project has to be on the issue before the issue type default is asked for,
            // because that default is resolved against the issue.
            mutableIssue.setProjectObject(project);

            IssueTypeField issueTypeField = fieldManager.getIssueTypeField();
            IssueType defaultIssueType = (IssueType) issueTypeField.getDefaultValue(mutableIssue);

            // When the issue type field supplies a default, it is written into both the values map
            // and the issue so the two agree. Otherwise the type is picked by hand below and only
            // set on the issue.
            if (defaultIssueType != null) {
                issueTypeField.populateDefaults(fieldValuesHolder, mutableIssue);
                issueTypeField.updateIssue(null, mutableIssue, fieldValuesHolder);
            } else {
                // The fallback order is the scheme's default type, then the first non-subtask type
                // in the collection's iteration order. The type stays null if neither lookup
                // yields one.
                defaultIssueType = issueTypeSchemeManager.getDefaultIssueType(project);
                if (defaultIssueType == null) {
                    Collection<IssueType> issueTypesForProject = issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project);
                    for (Iterator<IssueType> i = issueTypesForProject.iterator(); i.hasNext(); ) {
                        IssueType issueType = i.next();
                        defaultIssueType = issueType;
                        break;
                    }
                }
                mutableIssue.setIssueTypeObject(defaultIssueType);

            }

            getFormContext().put("preSelectedProjectId", true);
        } else {
            // With neither an issue nor a project, only users for whom
            // theSchedulerManager.isAdmin() is true may start from a blank issue.
            if (!theSchedulerManager.isAdmin()) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-permission"));
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.contact-administrators"));
                return ERROR;
            }
            if (getReferer() == null)
                setReferer("/secure/ManageScheduledIssues!default.jspa");
        }

        // Screen fields are only read when an issue or a project was given. On the admin path the
        // values map stays empty.
        if (issueId != null || projectId != null) {
            // The screen is rendered for the creator stored above, so field visibility matches the
            // user recorded on the job.
            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")), mutableIssue);
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                // On the issue path, system fields are copied from the issue. Summary and
                // description are also written back and kept as the scheduled job's name and
                // description. On the project path, only the field defaults are filled in.
                if (!(orderableField instanceof CustomField)) {
                    if (issueId != null) {
                        fieldWrapper.populateFromIssue(fieldValuesHolder, mutableIssue);
                        if (orderableField.getId().equalsIgnoreCase("summary")) {
                            // Applies the copied value back to the issue before reading it, so the
                            // summary taken below matches the values map.
                            fieldWrapper.updateIssue(null, mutableIssue, fieldValuesHolder);
                            String parentLinkLabel = getParentLinkLabel(mutableIssue);
                            // For example, a summary "Backup" on issue ABC-1 becomes "Backup <from
                            // ABC-1 at date>", with the localized words and the current time.
                            String createIssueName = mutableIssue.getSummary() + parentLinkLabel;
                            getFormContext().put("scheduledIssueName", createIssueName);
                        }
                        if (orderableField.getId().equalsIgnoreCase("description")) {
                            fieldWrapper.updateIssue(null, mutableIssue, fieldValuesHolder);
                            getFormContext().put("scheduledIssueDescription", mutableIssue.getDescription());
                        }
                    } else if (projectId != null) {
                        fieldWrapper.populateDefaults(fieldValuesHolder, mutableIssue);
                    }
                } else {
                    // Custom fields are copied or defaulted the same way, but no name or
                    // description is taken from them.
                    if (issueId != null) {
                        fieldWrapper.populateFromIssue(fieldValuesHolder, mutableIssue);
                    } else if (projectId != null) {
                        fieldWrapper.populateDefaults(fieldValuesHolder, mutableIssue);
                    }
                }

            }
        }

        Integer calendarId = null;
        // Uses the project's default calendar, else the global default, else no calendar. The
        // argument to orElse is evaluated eagerly, so the global calendar is looked up even when a
        // project calendar exists. The field projectId is used here, so on the issue path the
        // project lookup receives that field's value.
        Calendar calendar = calendarService.getDefaultProjectCalendar(getProjectId())
                .orElse(calendarService.getDefaultGlobalCalendar().orElse(null));
        if (calendar != null) {
            calendarId = calendar.getId();
        }

        getFormContext().put("calendarId", calendarId);

        // The values map and the issue go into the form context. Later steps and doExecute read
        // them from there, not from the action's fields.
        setFieldValuesHolder(fieldValuesHolder);
        setMutableIssue(mutableIssue);

        // The form id in the URL lets step one find the same session form context.
        return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step1!default.jspa?formId=" + getFormId());
    }


    /**
     * Builds and saves everything from the form context gathered by the steps. The order is: job,
     * then scheduled issue, then job scheduling, then copies of the subtasks, then removal of the
     * form context and redirect.
     */
    @Override
    protected String doExecute() throws Exception {

        // These hold the values stored by doDefault on the issue path, unless a later step
        // replaced them.
        String scheduledIssueName = (String) getFormContext().get("scheduledIssueName");
        String scheduledIssueDescription = (String) getFormContext().get("scheduledIssueDescription");

        Boolean setCustomInitialStatus = (Boolean) getFormContext().get("setCustomInitialStatus");
        String initialIssueStatusId = (String) getFormContext().get("initialIssueStatusId");
        Boolean scheduledIssueDisabled = (Boolean) getFormContext().get("scheduledIssueDisabled");
        // A missing Boolean entry means the option was never set, so it is treated as false. The
        // same applies to the other flags defaulted below.
        if(scheduledIssueDisabled == null)
            scheduledIssueDisabled = false;
        String scheduledIssueCreatorKey = (String) getFormContext().get("scheduledIssueCreatorKey");
        Integer calendarId = (Integer) getFormContext().get("calendarId");
        Boolean increasePriority = (Boolean) getFormContext().get("increasePriority");
        Boolean createLinkedLast = (Boolean) getFormContext().get("createLinkedLast");
        Boolean createLinkedAll = (Boolean) getFormContext().get("createLinkedAll");
        Long createLinkedTypeId = (Long) getFormContext().get("createLinkedTypeId");
        if (increasePriority == null)
            increasePriority = false;

        Boolean createWhenResolution = (Boolean) getFormContext().get("createWhenResolution");
        if (createWhenResolution == null)
            createWhenResolution = false;

        Boolean createWhenPriorityHasMaxValue = (Boolean) getFormContext().get("createWhenPriorityHasMaxValue");
        if (createWhenPriorityHasMaxValue == null)
            createWhenPriorityHasMaxValue = false;

        // The link mode is NONE unless a link type id is present and createLinkedLast is set. In
        // that case it is ALL when createLinkedAll is set, else LAST. For example, an id of 10000
        // with last true and all false gives LAST.
        IssuesInterface.CreateLinkedType createLinkedType = IssuesInterface.CreateLinkedType.NONE;
        if (createLinkedTypeId != null && (createLinkedLast)) {
            if (createLinkedAll)
                createLinkedType = IssuesInterface.CreateLinkedType.ALL;
            else
                createLinkedType = IssuesInterface.CreateLinkedType.LAST;
        }

        Boolean createAsSubtask = (Boolean) getFormContext().get("createAsSubtask");
        if (createAsSubtask == null) {
            createAsSubtask = false;
        }

        //for creating a subtask scheduled issue
        String parentIssueKey;

        // This local projectId comes from the form context and shadows the request field. From
        // here on the project of the scheduled job is the one chosen in the form.
        Long projectId = (Long) getFormContext().get("projectId");
        Long issueTypeId = (Long) getFormContext().get("issueTypeId");


        ScheduledJob.ScheduledJobBuilder scheduledJobBuilder = ScheduledJob.builder();

        scheduledJobBuilder.name(scheduledIssueName);
        scheduledJobBuilder.description(scheduledIssueDescription);
        scheduledJobBuilder.disabled(scheduledIssueDisabled);
        scheduledJobBuilder.projectId(projectId);

        // createdBy is left unset on the builder when no creator key was stored.
        if (scheduledIssueCreatorKey != null)
            scheduledJobBuilder.createdBy(scheduledIssueCreatorKey);


        // The calendar is attached only when the stored id resolves to a calendar.
        Optional<Calendar> optionalCalendar = calendarService.readCalendar(calendarId);

        optionalCalendar.ifPresent(calendar -> scheduledJobBuilder.calendar(calendar));

        List<Trigger> triggers = (List<Trigger>) getFormContext().get("triggers");

        // Every trigger is stamped with the time zone of the user running this step, not
        // necessarily that of the stored creator.
        for (Trigger trigger: triggers
             ) {
            trigger.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
        }
        scheduledJobBuilder.triggers(triggers);
        // Share settings for a new job are derived from the chosen project.
        ScheduledJobShare scheduledJobShareSettings = scheduledJobService.getSJShareForNewScheduledJob(projectId);
        scheduledJobBuilder.share(scheduledJobShareSettings);

        //default building scheduled issue or subtask (scheduled issues are created by default)

        AbstractScheduledIssue.Builder scheduledIssueBuilder;
        // A subtask scheduled issue stores the id of a parent looked up by the key kept in the
        // form context. Otherwise a plain scheduled issue is built.
        if (createAsSubtask) {

            ScheduledSubtask.Builder scheduledSubtaskBuilder = new ScheduledSubtask.Builder();
            parentIssueKey = (String) getFormContext().get("parentIssueKey");

            Issue parentIssue = issueManager.getIssueObject(parentIssueKey);
            scheduledSubtaskBuilder.setParentIssueId(parentIssue.getId());
            scheduledIssueBuilder = scheduledSubtaskBuilder;
        } else
            scheduledIssueBuilder = new ScheduledIssue.Builder();
        scheduledIssueBuilder.setProjectId(projectId);
        scheduledIssueBuilder.setIssueTypeId(issueTypeId);
        scheduledIssueBuilder.setIncreasePriority(increasePriority);

        scheduledIssueBuilder.setCreateWhenResolution(createWhenResolution);
        scheduledIssueBuilder.setCreateWhenPriorityHasMaxValue(createWhenPriorityHasMaxValue);

        // A custom initial status is resolved from its stored id only when the option was chosen.
        if (setCustomInitialStatus) {
            Status initialStatus = statusManager.getStatus(initialIssueStatusId);
            scheduledIssueBuilder.setInitialStatus(initialStatus);
        }

        scheduledIssueBuilder.setIssueLinkTypeId(createLinkedTypeId);
        scheduledIssueBuilder.setCreateLinked(createLinkedType);

        // The field list comes from the screen rendered for the creator against the issue stored
        // by doDefault. It records which fields the form showed, while their values arrive
        // separately as params.
        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey(scheduledIssueCreatorKey), getMutableIssue());
        List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            Field field = Field.fromOrderableField(orderableField);
            scheduledIssueBuilder.addField(field);
        }

        // Params are added in the order the form context holds them.
        List<Param> params = (ArrayList<Param>) getFormContext().get("params");
        for (Param param : params) {
            scheduledIssueBuilder.addParam(param);
        }

        AbstractScheduledIssue scheduledIssue = scheduledIssueBuilder.build();

        // The job is saved first because its id is needed to link the scheduled issue. Scheduling
        // comes after both are saved.
        ScheduledJob scheduledJob = scheduledJobService.create(scheduledJobBuilder.build());
        scheduledIssueService.create(scheduledIssue, scheduledJob.getId());
        jobScheduler.scheduleJob(scheduledJob.getId());

        //build subtasks scheduled issues.
        //load data for every subtask
        Collection<Issue> subtaskObjects = getMutableIssue().getSubTaskObjects();
        // Each subtask of the stored issue becomes an SISubtask tied to the new job id. Its fields
        // and values are read from that subtask's own screen for the creator.
        for (Issue subtask : subtaskObjects) {
            Map<String, Field> subtaskFields = getIssueParamsMaps(subtask, userManager.getUserByKey(scheduledIssueCreatorKey));

            Map<String, List<Param>> subtasParams = getIssueParamsMap(subtask, subtaskFields, userManager.getUserByKey(scheduledIssueCreatorKey));

            //create the scheduled subtask with its params
            SISubtask sis = new SISubtask(null, Long.parseLong(subtask.getIssueTypeId()), subtaskFields, subtasParams, scheduledJob.getId(), null);
            scheduledIssueService.create(sis, null);

        }


        String returnUrl;
        // Forms started from a project or an issue return to that project's tab, opened on the new
        // job. All other forms return to the job management page.
        Object preSelectedProjectId = getFormContext().get("preSelectedProjectId");
        Object preSelectedIssueId = getFormContext().get("preSelectedIssueId");
        if ((preSelectedProjectId != null && (Boolean) preSelectedProjectId) || (preSelectedIssueId != null && (Boolean) preSelectedIssueId)) {
            returnUrl = "/projects/" + projectManager.getProjectObj(projectId).getKey() + "?selectedItem=pl.com.tt.jira.plugin.theschedulerpro:scheduled-issues-project-tab-panel-link&scheduledJobId=" + scheduledJob.getId();
        } else {
            returnUrl = "/secure/ManageScheduledJob!default.jspa?scheduledJobId=" + scheduledJob.getId();
        }


        // Removes this form's context from the session so the same form id cannot be submitted
        // again with stale data.
        Map<String, Object> sessionMap = ActionContext.getSession();
        sessionMap.remove("formContext_" + getFormId());

        return getRedirect(returnUrl, true);
    }


    /**
     * Maps each field on the subtask's screen by its field name. If two items share a name, the
     * later one replaces the earlier.
     */
    private Map<String, Field> getIssueParamsMaps(Issue subtask, ApplicationUser user) {

        Map<String, Field> subtaskFields = new HashMap<String, Field>();
        //load the form
        FieldScreenRenderer subtaskFieldScreenRenderer = getFieldScreenRenderer(user, subtask);
        List<FieldScreenRenderLayoutItem> allSubtaskFieldScreenRenderLayoutItems = subtaskFieldScreenRenderer.getAllScreenRenderItems();

        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allSubtaskFieldScreenRenderLayoutItems) {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            Field field = Field.fromOrderableField(orderableField);
            subtaskFields.put(field.getFieldName(), field);
        }
        return subtaskFields;
    }

    /**
     * Fills a values map from the subtask through each field's wrapper, then turns each entry into
     * a list of Params according to the value's type. Every key gets a list, which may be empty.
     */
    private Map<String, List<Param>> getIssueParamsMap(Issue subtask, Map<String, Field> subtaskFields, ApplicationUser user) {
        Map<String, List<Param>> subtasParams = new HashMap<String, List<Param>>();
        Map<String, Object> subtaskParams = new HashMap<String, Object>();
        //load the params for fields in this form
        FieldScreenRenderer subtaskFieldScreenRenderer = getFieldScreenRenderer(user, subtask);
        List<FieldScreenRenderLayoutItem> allSubtaskFieldScreenRenderLayoutItems = subtaskFieldScreenRenderer.getAllScreenRenderItems();
        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allSubtaskFieldScreenRenderLayoutItems) {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
            fieldWrapper.populateFromIssue(subtaskParams, subtask);
        }

        for (Map.Entry<String, Object> entry : subtaskParams.entrySet()) {
            List<Param> paramList = new ArrayList<Param>();
            // Reads the same value as entry.getValue, looked up again by key.
            Object value = subtaskParams.get(entry.getKey());

            // A single string becomes one Param under the entry key.
            if (value instanceof String) {
                Param subtaskParam = new Param(null, entry.getKey(), (String) value);
                paramList.add(subtaskParam);
            } else if (value instanceof String[]) {
                for (String stringValue : (String[]) (String[]) value) {
                    Param subtaskParam = new Param(null, entry.getKey(), stringValue);
                    paramList.add(subtaskParam);
                }
            } else if (value instanceof DueDateFieldWrapper.DueDateValue) {
                DueDateFieldWrapper.DueDateValue dateValue = (DueDateFieldWrapper.DueDateValue) value;
                paramList.add(new Param(null, "dueDateValue", dateValue.getDueDateValue()));
                paramList.add(new Param(null, "duedate", dateValue.getDueDateValue()));
                paramList.add(new Param(null, "dueDateType", "FIXED"));
            } else if (value instanceof Label) {
                Label labelValue = (Label) value;
                paramList.add(new Param(null, entry.getKey(), labelValue.getLabel()));
            } else if (value instanceof Iterable) {
                for (Object obj : (Iterable) value) {
                    if (obj instanceof String) {
                        Param subtaskParam = new Param(null, entry.getKey(), (String) obj);
                        paramList.add(subtaskParam);
                    } else if (obj instanceof Label) {
                        Label label = (Label) obj;
                        paramList.add(new Param(null, entry.getKey(), label.getLabel()));
                    } else if (obj instanceof Long) {
                        Long longValue = (Long) obj;
                        paramList.add(new Param(null, entry.getKey(), longValue.toString()));
                    } else {
                        log.warn("Cannot copy iterable field in type: " + obj.getClass().getName());
                    }
                }
            } else if (value instanceof CustomFieldParams) {
                CustomFieldParams customFieldParam = (CustomFieldParams) value;
                CustomField customField = customFieldParam.getCustomField();
                String customFielType = customField.getCustomFieldType().getKey();
                if (customFielType.equals("com.atlassian.jira.plugin.system.customfieldtypes:datepicker") || customFielType.equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
                    paramList.add(new Param(null, entry.getKey() + "-fieldDateType", "FIXED"));
                    paramList.add(new Param(null, entry.getKey() + "-fieldDateValue", ""));
                } else {
                    customFieldParam.getAllKeys().forEach(paramKey -> {
                        String suffix = paramKey == null ? "" : ":" + paramKey;
                        customFieldParam.getValuesForKey(paramKey).forEach(paramValue ->
                                paramList.add(new Param(null, entry.getKey() + suffix, paramValue))
                        );
                    });
                }
            } else if (value != null) {
                log.warn("Cannot copy field in type: " + value.getClass());
            }

            subtasParams.put(entry.getKey(), paramList);
        }
        return subtasParams;

    }

    /**
     * This action adds no validation of its own.
     */
    @Override
    protected void doValidation() {
    }


    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    /**
     * Returns the issue that doDefault stored for this form id.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    /**
     * Returns the field values that doDefault collected for this form id.
     */
    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>) getFormContext().get("fieldValuesHolder");
    }

    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

    /**
     * Builds the suffix appended to a copied summary, for example " <from ABC-1 at date>". The
     * words are localized and the date is the current time, formatted in the logged-in user's time
     * zone.
     */
    private String getParentLinkLabel(Issue parentIssue) {
        String formattedDate = issueFieldParamService.getDateTimeFormattedInTimeZoneForLoggedInUser(new Date());
        String from = getI18nHelper().getText("pl.com.tt.thescheduler.tabpanel.from");
        String at = getI18nHelper().getText("pl.com.tt.thescheduler.tabpanel.at");
        return " <"+from+" "+parentIssue.getKey() + " " + at + " " + formattedDate + ">";
    }
}
