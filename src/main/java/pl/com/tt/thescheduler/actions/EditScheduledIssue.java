/*
 * Loads a stored scheduled job into a per-form context so that a multi-step edit form can show it,
 * then rebuilds and saves the job from that context when the form is submitted. doDefault checks
 * the licence, the job id, the project and the user's permissions. It then copies the job's name,
 * triggers, calendar, link settings, subtask parent and parameters into the form context, prepares
 * a MutableIssue with an issue type, and redirects to the first step with the form id. doExecute
 * reads the same context keys, builds a new scheduled issue or subtask, replaces the stored one,
 * updates and reschedules the job, then drops the session form context.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

import webwork.action.ActionContext;

@Scanned
public class EditScheduledIssue extends TheSchedulerFormSupport {

    /**
     * When true, the referer and the final return URL point at the job management page instead of
     * the project tab; doDefault copies it into the form context, and doExecute reads it from
     * there.
     */
    private Boolean manageScheduledJobs;

    private final AccessManagerService accessManagerService;
    private final CalendarService calendarService;
    private final TheSchedulerManager theSchedulerManager;
    private final JobScheduler jobScheduler;
    private final ScheduledJobService scheduledJobService;
    private final IssueFieldParamService issueFieldParamHelper;
    private final ScheduledIssueService scheduledIssueService;
    private final ConstantsManager constantsManager;
    private final IssueFactory issueFactory;
    private final IssueManager issueManager;
    private final FieldManager fieldManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final TimeZoneManager timeZoneManager;
    private StatusManager statusManager;
    private final PermissionService permissionService;

    /**
     * Id passed straight to scheduledJobService.read, so it is the scheduled job's id; doDefault
     * stops with the not-exist message when it is null.
     */
    private Integer scheduledIssueId;
    /**
     * Only forwarded to the form context for the step pages under the key editionAfterClone.
     */
    private Boolean editionAfterClone;

    @Autowired
    public EditScheduledIssue(@ComponentImport PageBuilderService pbs,
                              @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                              @ComponentImport ConstantsManager constantsManager,
                              @ComponentImport IssueFactory issueFactory,
                              @ComponentImport IssueManager issueManager,
                              @ComponentImport FieldManager fieldManager,
                              @ComponentImport IssueTypeSchemeManager issueTypeSchemeManager,
                              @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                              @ComponentImport ProjectManager projectManager,
                              @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                              @ComponentImport UserManager userManager,
                              @ComponentImport TimeZoneManager timeZoneManager,
                              AccessManagerService accessManagerService,
                              CalendarService calendarService,
                              ScheduledIssueService scheduledIssueService,
                              JobScheduler jobScheduler,
                              ScheduledJobService scheduledJobService,
                              TheSchedulerManager theSchedulerManager,
                              IssueFieldParamService issueFieldParamHelper,
                              @ComponentImport StatusManager statusManager,
                              PermissionService permissionService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.constantsManager = constantsManager;
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.timeZoneManager = timeZoneManager;
        this.accessManagerService = accessManagerService;
        this.calendarService = calendarService;
        this.scheduledIssueService = scheduledIssueService;
        this.theSchedulerManager = theSchedulerManager;
        this.jobScheduler = jobScheduler;
        this.scheduledJobService = scheduledJobService;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.statusManager = statusManager;
        this.permissionService = permissionService;

        // Both flags start false, so the checks in doDefault have a value when the setters are
        // never called.
        this.editionAfterClone = false;
        this.manageScheduledJobs = false;
    }


    @Override
    public String doDefault() throws Exception {
        // The licence is checked before any lookup, so an unlicensed instance only ever gets the
        // disabled-feature error.
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }

        super.doDefault();

        if (getScheduledIssueId() == null) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-exist"));
            return ERROR;
        }
        ScheduledJob scheduledJob = scheduledJobService.read(getScheduledIssueId());
        if (scheduledJob == null) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-exist"));
            return ERROR;
        }
        Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        ApplicationUser loggedInUser = getLoggedInUser();

        // A referer is only filled in when none was given: the job management page when
        // manageScheduledJobs is set, otherwise the project tab, which needs the project to still
        // exist.
        if (getReferer() == null) {
            if (getManageScheduledJobs()) {
                setReferer("/secure/ManageScheduledJob!default.jspa?scheduledJobId=" + scheduledJob.getId());
            } else if (project != null) {
                setReferer("/projects/" + project.getKey() + "?" +
                        "selectedItem=pl.com.tt.jira.plugin.theschedulerpro:scheduled-issues-project-tab-panel-link&" +
                        "scheduledJobId=" + scheduledJob.getId());
            }
        }
        // A deleted project returns INPUT, not ERROR, and this happens after the referer is set,
        // so the page still has a link back.
        if (project == null) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.project.deleted-si-create"));
            return INPUT;
        }

        // The permission check runs only once the project is known to exist, so hasPermissions
        // always gets a non-null project from here.
        if (!hasPermissions(project, scheduledJob, loggedInUser)) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-no-permission"));
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.contact-administrators"));
            return ERROR;
        }

        // Both objects are stored in the form context at the end; the issue carries only the
        // project and an issue type, which is enough for the field screens to be resolved in later
        // steps and in doExecute.
        Map<String, Object> fieldValuesHolder = new HashMap<>();
        MutableIssue mutableIssue = issueFactory.getIssue();
        mutableIssue.setProjectId(scheduledJob.getProjectId());

        getFormContext().put("scheduledJob", scheduledJob);
        getFormContext().put("editionAfterClone", editionAfterClone);
        getFormContext().put("manageScheduledJobs", manageScheduledJobs);

        getFormContext().put("scheduledIssueName", scheduledJob.getName());
        getFormContext().put("scheduledIssueDescription", scheduledJob.getDescription());
        getFormContext().put("scheduledIssueDisabled", scheduledJob.getDisabled());

        // A stored initial status becomes a flag plus a status id; doExecute looks the id up again
        // through StatusManager only when the flag is true, and the flag is always stored.
        Status initialStatus = scheduledJob.getScheduledIssue() != null
                ? scheduledJob.getScheduledIssue().getInitialStatus() : null;
        boolean setCustomInitialStatus = initialStatus != null;
        getFormContext().put("setCustomInitialStatus", setCustomInitialStatus);
        if (setCustomInitialStatus) {
            getFormContext().put("initialIssueStatusId", initialStatus.getId());
        }

        // The key is stored twice: scheduledIssueCreatorKey is what doExecute reads back, while
        // originalCreatorKey keeps the creator as loaded here.
        ApplicationUser creator = issueFieldParamHelper.getSJCreator(scheduledJob);
        if (creator != null) {
            getFormContext().put("scheduledIssueCreatorKey", creator.getKey());
            getFormContext().put("originalCreatorKey", creator.getKey());
        }
        List<Trigger> triggers = scheduledJob.getTriggers();
        // The triggers are copied into a new list, so form edits leave the job's own list alone
        // until doExecute clears it and refills it from this copy.
        getFormContext().put("triggers", new ArrayList<>(triggers));

        Calendar calendar = scheduledJob.getCalendar();
        if (calendar != null) {
            getFormContext().put("calendarId", calendar.getId());
        }

        // With no scheduled issue, none of the issue keys below are stored and the mutable issue
        // gets no issue type.
        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        if (scheduledIssue != null) {
            getFormContext().put("increasePriority", scheduledIssue.isIncreasePriority());
            getFormContext().put("createWhenResolution", scheduledIssue.getCreateWhenResolution());
            getFormContext().put("createWhenPriorityHasMaxValue", scheduledIssue.getCreateWhenPriorityHasMaxValue());
            getFormContext().put("lastRealIssueId", scheduledIssue.getLastRealIssueId());


            // Being a subtask is decided by the runtime type; the parent is stored as an issue
            // key, and only when the issue with the stored id can still be found.
            if (scheduledIssue instanceof ScheduledSubtask) {
                getFormContext().put("createAsSubtask", true);
                Issue parentIssue = issueManager.getIssueObject(((ScheduledSubtask) scheduledIssue).getParentIssueId());
                if (parentIssue != null) {
                    getFormContext().put("parentIssueKey", parentIssue.getKey());
                }
            } else {
                getFormContext().put("createAsSubtask", false);
            }
            // The enum becomes two checkboxes: LAST gives last=true and all=false, ALL gives both
            // true, and anything else gives both false. doExecute reverses this mapping.
            Boolean createLinkedLast = false;
            Boolean createLinkedAll = false;
            if (scheduledIssue.getCreateLinked() == IssuesInterface.CreateLinkedType.LAST) {
                createLinkedLast = true;
            } else if (scheduledIssue.getCreateLinked() == IssuesInterface.CreateLinkedType.ALL) {
                createLinkedLast = true;
                createLinkedAll = true;
            }
            getFormContext().put("createLinkedLast", createLinkedLast);
            getFormContext().put("createLinkedAll", createLinkedAll);
            getFormContext().put("createLinkedTypeId", scheduledIssue.getIssueLinkTypeId());

            // The stored type id must be non-null here, because it is turned into a string for the
            // lookup.
            Long issueTypeId = scheduledIssue.getIssueTypeId();
            IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId.toString());
            // When the stored issue type no longer exists, the mutable issue gets a default type
            // for the project so the field screens can be rendered. The stored id is not set on the
            // mutable issue in that case.
            if (issueType == null) {
                IssueTypeField issueTypeField = fieldManager.getIssueTypeField();

                IssueType defaultIssueType = (IssueType) issueTypeField.getDefaultValue(mutableIssue);
                if (defaultIssueType != null) {
                    issueTypeField.populateDefaults(fieldValuesHolder, mutableIssue);
                    issueTypeField.updateIssue(null, mutableIssue, fieldValuesHolder);
                } else {
                    defaultIssueType = issueTypeSchemeManager.getDefaultIssueType(project);

                    if (defaultIssueType == null) {
                        Collection<IssueType> issueTypesForProject = issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project);

                        // fall back to the first non-subtask issue type of the project
                        for (IssueType currentIssueType : issueTypesForProject) {
                            // Only the first element is taken; if the project has no non-subtask
                            // types, the issue type set below stays null.
                            defaultIssueType = currentIssueType;
                            break;
                        }
                    }
                    mutableIssue.setIssueTypeObject(defaultIssueType);
                }
            } else {
                mutableIssue.setIssueTypeId(issueTypeId.toString());
            }
            // Parameters are handed to the form as strings; doExecute later reads Param objects
            // under the different key params.
            getFormContext().put("parameters", scheduledIssue.getParamsAsStringArray());
        }

        // These are written after all branches, so the form context always holds both keys, even
        // when the job has no scheduled issue.
        setFieldValuesHolder(fieldValuesHolder);
        setMutableIssue(mutableIssue);

        // Editing continues on the first step page, which finds this context again through the
        // form id in the URL.
        return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue_Step1!default.jspa?" +
                "formId=" + getFormId()
        );
    }

    @Override
    protected String doExecute() throws Exception {
        // The job object stored by doDefault is reused and changed in place, so its id still names
        // the job that is updated below.
        ScheduledJob scheduledJob = (ScheduledJob) getFormContext().get("scheduledJob");
        Boolean setCustomInitialStatus = (Boolean) getFormContext().get("setCustomInitialStatus");
        String initialIssueStatusId = (String) getFormContext().get("initialIssueStatusId");

        // Flags missing from the context fall back to false so that a plain scheduled issue is
        // built.
        Boolean createAsSubtask = (Boolean) getFormContext().get("createAsSubtask");
        if (createAsSubtask == null) {
            createAsSubtask = false;
        }

        AbstractScheduledIssue.Builder scheduledIssueBuilder;
        if (createAsSubtask) {
            ScheduledSubtask.Builder scheduledSubtaskBuilder = new ScheduledSubtask.Builder();
            // If the key in the context no longer resolves to an issue, the parent id stored on
            // the old subtask is kept; if there was none, no parent id is set.
            String parentIssueKey = (String) getFormContext().get("parentIssueKey");
            Issue parentIssue = issueManager.getIssueObject(parentIssueKey);
            if (parentIssue != null) {
                scheduledSubtaskBuilder.setParentIssueId(parentIssue.getId());
            } else if (scheduledJob.getScheduledIssue() instanceof ScheduledSubtask) {
                // keep the stored parent id when no existing parent issue was chosen
                scheduledSubtaskBuilder.setParentIssueId(((ScheduledSubtask) scheduledJob.getScheduledIssue()).getParentIssueId());
            }
            scheduledIssueBuilder = scheduledSubtaskBuilder;
        } else {
            scheduledIssueBuilder = new ScheduledIssue.Builder();
        }

        // Name and description are copied onto the job as they are, including null.
        String scheduledIssueName = (String) getFormContext().get("scheduledIssueName");
        String scheduledIssueDescription = (String) getFormContext().get("scheduledIssueDescription");
        Boolean scheduledIssueDisabled = (Boolean) getFormContext().get("scheduledIssueDisabled");
        if (scheduledIssueDisabled == null) {
            scheduledIssueDisabled = false;
        }

        Boolean increasePriority = (Boolean) getFormContext().get("increasePriority");
        if (increasePriority == null) {
            increasePriority = false;
        }

        Boolean createWhenResolution = (Boolean) getFormContext().get("createWhenResolution");
        if (createWhenResolution == null) {
            createWhenResolution = false;
        }

        Boolean createWhenPriorityHasMaxValue = (Boolean) getFormContext().get("createWhenPriorityHasMaxValue");
        if (createWhenPriorityHasMaxValue == null) {
            createWhenPriorityHasMaxValue = false;
        }

        // May be null, for example when the job had no scheduled issue in doDefault.
        Long lastRealIssueId = (Long) getFormContext().get("lastRealIssueId");

        // The creator only changes when the key resolves to an existing user; otherwise the job's
        // createdBy stays as it was.
        ApplicationUser newCreator = userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey"));
        if (newCreator != null) {
            String scheduledIssueCreatorKey = newCreator.getKey();
            scheduledJob.setCreatedBy(scheduledIssueCreatorKey);
        }

        Boolean createLinkedLast = (Boolean) getFormContext().get("createLinkedLast");
        Boolean createLinkedAll = (Boolean) getFormContext().get("createLinkedAll");
        Long createLinkedTypeId = (Long) getFormContext().get("createLinkedTypeId");


        scheduledJob.setName(scheduledIssueName);
        scheduledJob.setDescription(scheduledIssueDescription);
        scheduledJob.setDisabled(scheduledIssueDisabled);

        scheduledIssueBuilder.setIncreasePriority(increasePriority);
        scheduledIssueBuilder.setCreateWhenResolution(createWhenResolution);
        scheduledIssueBuilder.setCreateWhenPriorityHasMaxValue(createWhenPriorityHasMaxValue);
        scheduledIssueBuilder.setLastRealIssueId(lastRealIssueId);

        // Relies on doDefault always storing this flag; the status id is only read when the flag
        // is true.
        if (setCustomInitialStatus) {
            Status initialStatus = statusManager.getStatus(initialIssueStatusId);
            scheduledIssueBuilder.setInitialStatus(initialStatus);
        }

        // This is the reverse of doDefault's mapping. A link type id with last=true and all=false
        // gives LAST, adding all=true gives ALL, and no link type id gives NONE whatever the
        // checkboxes say.
        IssuesInterface.CreateLinkedType createLinkedType = IssuesInterface.CreateLinkedType.NONE;
        // Whenever a link type id is present, createLinkedLast must be present too, and
        // createLinkedAll must be present when last is true.
        if (createLinkedTypeId != null && createLinkedLast) {
            if (createLinkedAll) {
                createLinkedType = IssuesInterface.CreateLinkedType.ALL;
            } else {
                createLinkedType = IssuesInterface.CreateLinkedType.LAST;
            }
        }

        scheduledIssueBuilder.setIssueLinkTypeId(createLinkedTypeId);
        scheduledIssueBuilder.setCreateLinked(createLinkedType);

        // doDefault does not put projectId, issueTypeId or params into the context, so the step
        // pages must have stored them before this runs. projectId is also used for the return URL.
        Long projectId = (Long) getFormContext().get("projectId");
        Long issueTypeId = (Long) getFormContext().get("issueTypeId");
        scheduledIssueBuilder.setProjectId(projectId);
        scheduledIssueBuilder.setIssueTypeId(issueTypeId);
        scheduledJob.setProjectId(projectId);

        // existing triggers keep their stored time zone, new ones get the user's
        List<Trigger> existingTriggers = scheduledJob.getTriggers();
        List<Trigger> triggers = (List<Trigger>) getFormContext().get("triggers");
        // A trigger with an id that is not among the job's current triggers is treated like a new
        // one. For example, a form trigger with id 7 takes the zone of stored trigger 7, while one
        // with id 9 and no match gets the user's zone.
        triggers.forEach(trigger -> {
            if (isTriggerNewlyCreated(trigger)) {
                trigger.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
                return;
            }
            Optional<Trigger> existingTrigger = existingTriggers.stream().filter(t -> t.getId().equals(trigger.getId())).findFirst();
            if (existingTrigger.isPresent()) {
                trigger.setTimeZone(existingTrigger.get().getTimeZone());
            } else {
                trigger.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
            }
        });
        // This clears and refills whatever list getTriggers returns, so the form's list replaces
        // the job's triggers; the zone lookups above finish before the clear.
        scheduledJob.getTriggers().clear();
        scheduledJob.getTriggers().addAll(triggers);

        // When the calendar id is null or unknown, the service returns an empty Optional and the
        // job ends up with no calendar.
        Integer calendarId = (Integer) getFormContext().get("calendarId");
        Optional<Calendar> optionalCalendar = calendarService.readCalendar(calendarId);
        scheduledJob.setCalendar(optionalCalendar.orElse(null));

        List<Param> params = (ArrayList<Param>) getFormContext().get("params");
        for (Param param : params) {
            scheduledIssueBuilder.addParam(param);
        }

        // Every field on the screens rendered for the chosen creator and the prepared issue is
        // recorded on the scheduled issue, not only the fields that were filled in.
        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")), getMutableIssue());
        List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            Field field = Field.fromOrderableField(orderableField);
            scheduledIssueBuilder.addField(field);
        }


        // The cast matches the builder chosen at the start from the same createAsSubtask flag.
        AbstractScheduledIssue scheduledIssue;
        if (createAsSubtask) {
            scheduledIssue = ((ScheduledSubtask.Builder) scheduledIssueBuilder).build();
        } else {
            scheduledIssue = ((ScheduledIssue.Builder) scheduledIssueBuilder).build();
        }
        scheduledJob.setScheduledIssue(scheduledIssue);

        // The job is read again from storage because the in-memory job now holds the new scheduled
        // issue. The persisted one is deleted first, and the new one is created under the same job
        // id.
        ScheduledJob oldScheduledJob = scheduledJobService.read(scheduledJob.getId());
        AbstractIssue oldScheduledIssue = oldScheduledJob.getScheduledIssue();
        if (oldScheduledIssue != null) {
            scheduledIssueService.delete(oldScheduledJob.getScheduledIssue());
        }
        scheduledIssueService.create(scheduledIssue, scheduledJob.getId());

        // Unscheduling before the update and scheduling again after it makes the job runner pick
        // up the saved triggers and calendar.
        jobScheduler.unScheduleJob(scheduledJob.getId());
        scheduledJobService.update(scheduledJob);
        jobScheduler.scheduleJob(scheduledJob.getId());

        // This mirrors the referer choice in doDefault, except that the project tab URL uses the
        // project id from the form context.
        String returnUrl;
        Object manageScheduledJobs = this.getFormContext().get("manageScheduledJobs");
        if (manageScheduledJobs != null && (Boolean) manageScheduledJobs) {
            returnUrl = "/secure/ManageScheduledJob!default.jspa?"
                    + "scheduledJobId=" + scheduledJob.getId();
        } else {
            returnUrl = "/projects/" + projectManager.getProjectObj(projectId).getKey() + "?" +
                    "selectedItem=pl.com.tt.jira.plugin.theschedulerpro:scheduled-issues-project-tab-panel-link&" +
                    "scheduledJobId=" + scheduledJob.getId();
        }

        // The form context is kept in the session under formContext_ plus the form id; it is
        // removed after saving, so a later request with the same form id finds nothing.
        final Map sessionMap = ActionContext.getSession();
        sessionMap.remove("formContext_" + getFormId());
        return getRedirect(returnUrl, true);
    }

    /**
     * An id is assigned only after a trigger has been stored, so a null id marks a trigger added
     * in the form.
     */
    private boolean isTriggerNewlyCreated(Trigger trigger) {
        return trigger.getId() == null;
    }

    /**
     * Needs a logged-in user. Admins skip the plugin access check for the project, but every user
     * still needs actions permission on the job itself.
     */
    private boolean hasPermissions(Project project, ScheduledJob scheduledJob, ApplicationUser loggedInUser) {
        if (loggedInUser == null) {
            return false;
        }
        if (project != null && !theSchedulerManager.isAdmin() && !accessManagerService.hasPluginAccessPermission(loggedInUser.getKey(), project.getKey())) {
            return false;
        }
        if (!permissionService.hasActionsPermission(loggedInUser, scheduledJob)) {
            return false;
        }

        return true;
    }


    @Override
    protected void doValidation() {
    }

    public Integer getScheduledIssueId() {
        return scheduledIssueId;
    }

    public void setScheduledIssueId(Integer scheduledIssueId) {
        this.scheduledIssueId = scheduledIssueId;
    }

    /**
     * Returns the editionAfterClone flag.
     */
    public Boolean getEditionAfterFix() {
        return editionAfterClone;
    }

    public void setEditionAfterClone(Boolean editionAfterClone) {
        this.editionAfterClone = editionAfterClone;
    }

    public Boolean getManageScheduledJobs() {
        return manageScheduledJobs;
    }

    public void setManageScheduledJobs(Boolean manageScheduledJobs) {
        this.manageScheduledJobs = manageScheduledJobs;
    }

    /**
     * Reads the issue that doDefault stored; it is null for a form id whose context was never
     * filled.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    /**
     * Holds the issue type defaults that doDefault filled in when the stored type was missing, and
     * is empty otherwise.
     */
    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>) getFormContext().get("fieldValuesHolder");
    }

    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

}
