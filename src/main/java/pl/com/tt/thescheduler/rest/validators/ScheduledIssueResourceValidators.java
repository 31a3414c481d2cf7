/*
 * Validates REST requests for scheduled issues and their subtasks, and the caller's rights to act
 * on them, on top of the shared checks in ResourceValidators. validateCreate and
 * validateReadProjectsPermissions/validateReadCreatorUsersPermissions add problems to a
 * caller-supplied ErrorCollection. Most other methods build their own collection and throw a Jira
 * error-response exception (400 bad request, 403 forbidden, or a per-field issue validation error)
 * on the first failed check. Existence checks return the loaded ScheduledJob, SISubtask, Project
 * or Timestamp, so callers can chain them: first load the entity, then pass it to the permission
 * checks.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.option.Option;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.CloneDataBean;
import pl.com.tt.thescheduler.beans.IssueFieldBean;
import pl.com.tt.thescheduler.beans.ParamBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.IssueField;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.ForbiddenJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.IssueValidationErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.JiraDataService;
import pl.com.tt.thescheduler.service.JiraFieldRendererService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

@Component
public class ScheduledIssueResourceValidators extends ResourceValidators {

    private final AccessManagerService accessManagerService;
    private final TheSchedulerManager theSchedulerManager;
    private final ScheduledIssueService scheduledIssueService;
    private final ScheduledJobService scheduledJobService;
    private final FieldWrapperHelper fieldWrapperHelper;
    private final JiraFieldRendererService jiraFieldRendererService;
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    private final TriggerService triggerService;
    private final IssueFieldParamService issueFieldParamHelper;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueFactory issueFactory;
    private final IssueTypeManager issueTypeManager;
    private final FieldManager fieldManager;
    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final UserManager userManager;
    private final I18nHelper.BeanFactory i18nHelperBeanFactory;
    private final PermissionService permissionService;

    /**
     * Parent ID given to the in-memory issue built in validateCreateSISubtask before its fields
     * are rendered; it is static, and no shown code reassigns it.
     */
    private static long DUMP_ISSUE_ID = 0L;

    @Autowired
    public ScheduledIssueResourceValidators(@ComponentImport ProjectManager projectManager,
                                            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                            @ComponentImport IssueFactory issueFactory,
                                            @ComponentImport IssueTypeManager issueTypeManager,
                                            @ComponentImport FieldManager fieldManager,
                                            @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                                            @ComponentImport PermissionManager permissionManager,
                                            @ComponentImport UserManager userManager,
                                            @ComponentImport I18nHelper.BeanFactory i18nHelperBeanFactory,
                                            @ComponentImport GlobalPermissionManager globalPermissionManager,
                                            AccessManagerService accessManagerService,
                                            JiraDataService jiraDataService,
                                            JiraFieldRendererService jiraFieldRendererService,
                                            TheSchedulerManager theSchedulerManager,
                                            ScheduledIssueService scheduledIssueService,
                                            ScheduledJobService scheduledJobService,
                                            FieldWrapperHelper fieldWrapperHelper,
                                            TheSchedulerBeanService theSchedulerBeanHelper,
                                            TriggerService triggerService,
                                            IssueFieldParamService issueFieldParamHelper,
                                            PermissionService permissionService) {
        // permissionManager, globalPermissionManager and jiraDataService go only to the
        // superclass; accessManagerService and theSchedulerManager are also kept here for this
        // class's own checks.
        super(permissionManager, globalPermissionManager, accessManagerService, jiraDataService, theSchedulerManager);
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueFactory = issueFactory;
        this.issueTypeManager = issueTypeManager;
        this.fieldManager = fieldManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.userManager = userManager;
        this.i18nHelperBeanFactory = i18nHelperBeanFactory;
        this.accessManagerService = accessManagerService;
        this.theSchedulerManager = theSchedulerManager;
        this.scheduledIssueService = scheduledIssueService;
        this.scheduledJobService = scheduledJobService;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.jiraFieldRendererService = jiraFieldRendererService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.triggerService = triggerService;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.permissionService = permissionService;
    }

    /**
     * Builds an unsaved issue from the bean and records every problem in validationErrors without
     * throwing. Project and issue type are checked first, and the name, screen-field and trigger
     * checks run only if both passed, so a bad project or type yields just those errors. The
     * caller decides what to do with the collection afterwards.
     */
    public void validateCreate(ScheduledIssueBean scheduledIssueBean, ErrorCollection validationErrors) {
        MutableIssue issue = issueFactory.getIssue();
        String scheduledIssueName = scheduledIssueBean.getName();
        Long projectID = scheduledIssueBean.getProjectId();
        String issueTypeID = null;
        if (scheduledIssueBean.getIssueTypeId() != null) {
            issueTypeID = scheduledIssueBean.getIssueTypeId().toString();
        }

        // Collects parameter values by name, keeping duplicates in arrival order, e.g.
        // (labels,"x"),(summary,"a"),(labels,"y") gives {labels:[x,y], summary:[a]}.
        Map<String, List<String>> parameters = new HashMap<>();
        if (scheduledIssueBean.getParams() != null) {
            for (ParamBean paramBean : scheduledIssueBean.getParams()) {
                List<String> paramValues = parameters.computeIfAbsent(paramBean.getParamName(), k -> new LinkedList<String>());
                paramValues.add(paramBean.getParamValue());
            }
        }

        // group the values as Param objects by parameter name
        Map<String, List<Param>> parametersArrays = new HashMap<>();
        // Turns each value list into Param objects with no ID, in the shape
        // AbstractIssue.changeParamsAsStringArray expects for the field wrappers below.
        for (String paramName : parameters.keySet()) {
            for (String par : parameters.get(paramName).toArray(new String[parameters.get(paramName).size()])) {
                Param param = new Param(null, paramName, par);
                List<Param> paramList = parametersArrays.computeIfAbsent(paramName, k -> new ArrayList<>());
                paramList.add(param);
            }
        }

        // Shared by every screen field below: each wrapper writes its parsed values into this one
        // map, and each OperationContext is built over it.
        Map<String, Object> fieldValuesHolder = new HashMap<String, Object>();

        if (projectID == null) {
            validationErrors.addError("project", "Project ID cannot be empty");
        } else {
            final Project project = projectManager.getProjectObj(projectID);
            if (project == null) {
                validationErrors.addError("project", "Invalid Project ID");
            } else {
                // The project must be set on the issue before the issue-type lookup, because the
                // available issue-type options are read for this issue.
                issue.setProjectId(projectID);
            }
        }

        if (issueTypeID != null) {
            IssueTypeField issueTypeField = fieldManager.getIssueTypeField();
            boolean found = false;
            // Only the issue types offered for this issue are accepted, so an existing type ID
            // that is not valid for the project still fails.
            final Collection<Option> issueTypes = issueTypeField.getOptionsForIssue(issue, false);
            for (Option option : issueTypes) {
                if (option.getId().equals(issueTypeID)) {
                    issue.setIssueTypeId(issueTypeID);
                    found = true;
                    break;
                }
            }
            if (!found) {
                validationErrors.addError("issuetype", "Cannot find Issue Type with specified ID and project");
            }
        } else {
            validationErrors.addError("issuetype", "Issue Type ID cannot be empty");
        }

        // Any project or issue-type error, including one already in the passed-in collection,
        // skips all remaining checks.
        if (!validationErrors.hasAnyErrors()) {

            // validate scheduledIssueName
            if (scheduledIssueName == null || scheduledIssueName.isEmpty()) {
                // Name rules in order: present and non-empty, at most 200 characters, and not
                // already used by a scheduled job in the same project; only the first failing rule
                // is reported.
                validationErrors.addError("scheduledIssueName", "Scheduled issue name cannot be empty!");
            } else if (scheduledIssueName.length() > 200) {
                validationErrors.addError("scheduledIssueName", "Scheduled issue name cannot be greater than 200 characters!");
            } else if (scheduledJobService.scheduledJobNameExist(scheduledIssueName, projectID)) {
                validationErrors.addError("scheduledIssueName", "Scheduled issue name already exists on this project!");
            }

            // validate parameters against the fields of the create screen
            FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.CREATE_ISSUE_OPERATION);
            final List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                final OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                final String fieldId = orderableField.getId();
                // Issue type was already checked above, and attachments are not validated here.
                if (fieldId.equals(IssueFieldConstants.ISSUE_TYPE) || fieldId.equals(IssueFieldConstants.ATTACHMENT)) {
                    continue;
                }
                FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);

                // The parameter map is converted to string arrays again for every field; each
                // wrapper picks out the values for its own field ID.
                fieldWrapper.populateFromParams(fieldValuesHolder, AbstractIssue.changeParamsAsStringArray(parametersArrays));

                OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValuesHolder);
                I18nHelper i18nHelper = i18nHelperBeanFactory.getInstance(jiraAuthenticationContext.getLoggedInUser());
                // Field errors go straight into validationErrors, keyed by the wrapper, alongside
                // the name errors added above.
                fieldWrapper.validateParams(operationContext, validationErrors, i18nHelper, issue, fieldScreenRenderLayoutItem);
            }

            // Triggers are optional; a null list skips this check, while each invalid trigger adds
            // one general error message.
            if (scheduledIssueBean.getTriggers() != null) {
                // validate the triggers' cron expressions and dates
                for (TriggerBean triggerBean : scheduledIssueBean.getTriggers()) {
                    Trigger trigger = theSchedulerBeanHelper.getTrigger(triggerBean);
                    TriggerValidationResult triggerValidationResult = triggerService.validateTrigger(trigger, projectID);
                    if (triggerValidationResult.getErrorCollection().hasAnyErrors()) {
                        // The message quotes the cron expression, adds formatted start and end
                        // dates when present and appends the trigger's field error texts. For cron
                        // 0 0 12 * * ? with no dates and one error "bad" it reads: Cron expression
                        // '0 0 12 * * ?' errors:  bad (two spaces before each error).
                        StringBuilder triggerMessage = new StringBuilder();
                        triggerMessage.append("Cron expression ");
                        triggerMessage.append('\'');
                        triggerMessage.append(trigger.getCronExpression());
                        triggerMessage.append('\'');
                        if (trigger.getStartDate() != null) {
                            triggerMessage.append(" from ");
                            triggerMessage.append(issueFieldParamHelper.getDateFormatted(trigger.getStartDate()));
                        }
                        if (trigger.getEndDate() != null) {
                            triggerMessage.append(" to ");
                            triggerMessage.append(issueFieldParamHelper.getDateFormatted(trigger.getEndDate()));
                        }
                        triggerMessage.append(" errors: ");
                        ErrorCollection errors = triggerValidationResult.getErrorCollection();
                        // Only field-keyed errors from the trigger result are copied; general
                        // error messages in that collection are not included.
                        for (String message : errors.getErrors().values()) {
                            triggerMessage.append(" ");
                            triggerMessage.append(message);
                        }
                        validationErrors.addErrorMessage(triggerMessage.toString());
                    }
                }
            }
        }
    }

    /**
     * Validates the field values of a subtask to be created under scheduledJob, acting as the
     * job's creator rather than the logged-in user. When any value fails, it throws
     * IssueValidationErrorResponseException carrying every rendered field so the client can
     * redisplay the form; otherwise it returns normally.
     */
    public void validateCreateSISubtask(ScheduledJob scheduledJob, String issueTypeId, List<ParamBean> paramBeans) {
        ApplicationUser user = userManager.getUserByKey(scheduledJob.getCreatedBy());
        Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        IssueType issueType = issueTypeManager.getIssueType(issueTypeId);

        // Param beans are grouped by parameter name and turned into string arrays, one array per
        // field ID, which is the form both service calls take.
        Map<String, String[]> paramValues = AbstractIssue.changeParamsAsStringArray(paramBeans.stream()
                .map(theSchedulerBeanHelper::getParam)
                .collect(Collectors.groupingBy(Param::getParamName)));

        ErrorCollection errorCollection = new SimpleErrorCollection();
        jiraFieldRendererService.validateFieldValueParameters(errorCollection, project, issueType, user, paramValues);

        // This issue is never saved; it only supplies project, type and parent so getFields can
        // render the fields with their values and errors.
        MutableIssue issue = issueFactory.getIssue();
        issue.setProjectObject(project);
        issue.setIssueType(issueType);
        issue.setParentId(DUMP_ISSUE_ID);

        if (errorCollection.hasAnyErrors()) {
            List<IssueField> fields = jiraFieldRendererService.getFields(issue, user, scheduledJob, paramValues, errorCollection);
            List<IssueFieldBean> issueFieldBeans = fields.stream()
                    .map(theSchedulerBeanHelper::getIssueFieldBean)
                    .collect(Collectors.toList());
            throw new IssueValidationErrorResponseException(issueFieldBeans);
        }
    }

    /**
     * Returns the job for a non-null ID, or throws a 400 error keyed "scheduledJob" when the ID is
     * null or no job is found.
     */
    public ScheduledJob validateScheduledJobExist(Integer scheduledJobId) {
        if (scheduledJobId == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("scheduledJob", "Scheduled Job ID is required");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        final ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
        if (scheduledJob == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("scheduledJob", "Invalid Scheduled Job ID");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        return scheduledJob;
    }

    /**
     * Same pattern as validateScheduledJobExist, keyed "siSubtask", reading the subtask through
     * scheduledIssueService.
     */
    public SISubtask validateSISubtaskExist(Integer siSubtaskId) {
        if (siSubtaskId == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("siSubtask", "Scheduled Issue Subtask ID is required");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        final SISubtask siSubtask = scheduledIssueService.readSISubtaskById(siSubtaskId);
        if (siSubtask == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("siSubtask", "Invalid Scheduled Issue Subtask ID");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        return siSubtask;
    }

    /**
     * Returns normally when access is allowed and throws otherwise. Admins pass before any lookup,
     * so for them the job's project is not checked. Others get a 400 error if the job's project no
     * longer exists, and a 403 if plugin access is not granted for that user key and project key.
     */
    public void validatePluginAccessPermissionForScheduledJob(ApplicationUser user, ScheduledJob scheduledJob) {

        if (theSchedulerManager.isAdmin()) {
            return;
        }

        final Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        if (project == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("project", "Invalid Project on Scheduled Job");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        if (!accessManagerService.hasPluginAccessPermission(user.getKey(), project.getKey())) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have permission to access The Scheduler");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Checks plugin access against the subtask's parent scheduled job, loaded from its parent SI
     * ID.
     */
    public void validatePluginAccessPermissionForSISubtask(ApplicationUser user, SISubtask siSubtask) {
        final ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());
        validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
    }

    /**
     * Throws 403 when permissionService denies actions on this job; unlike the plugin-access check
     * there is no separate admin shortcut here.
     */
    public void validateScheduledJobAccessPermission(ApplicationUser user, ScheduledJob scheduledJob) {
        if (!permissionService.hasActionsPermission(user, scheduledJob)) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have permission to perform action on specified Scheduled Issue");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Checks every job before failing, so one 403 lists a message naming each job the user may not
     * act on; an empty list passes.
     */
    public void validateScheduledJobsAccessPermission(ApplicationUser user, List<ScheduledJob> scheduledJobs) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        scheduledJobs.forEach(scheduledJob -> {
            if (!permissionService.hasActionsPermission(user, scheduledJob)) {
                errorCollection.addErrorMessage("Current user doesn't have permission to perform action on Scheduled Issue with name " + scheduledJob.getName());
            }
        });

        if (CollectionUtils.isNotEmpty(errorCollection.getErrorMessages())) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Action-permission check for a subtask, run against its parent scheduled job.
     */
    public void validateSchedudledJobAccessPermissionForSISubtask(ApplicationUser user, SISubtask siSubtask) {
        final ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());
        validateScheduledJobAccessPermission(user, scheduledJob);
    }

    /**
     * Adds errors instead of throwing. A non-empty userKey must resolve to an existing user,
     * whoever the caller is. A null or empty userKey is allowed only for a Jira administrator,
     * e.g. a non-admin sending "" gets the administrator message.
     */
    public void validateReadProjectsPermissions(String userKey, ErrorCollection errorCollection) {
        ApplicationUser user = userManager.getUserByKey(userKey);
        if ((userKey != null && !userKey.isEmpty()) || theSchedulerManager.isAdmin()) {
            if ((userKey != null && !userKey.isEmpty()) && user == null) {
                errorCollection.addErrorMessage("Invalid user key");
            }
        } else {
            errorCollection.addErrorMessage("Current user must be JIRA administrator to perform this action");
        }
    }

    /**
     * Adds errors instead of throwing: an unknown project gives "Invalid Project ID", and a caller
     * who is neither Jira admin nor project admin gives the permission message.
     */
    public void validateReadCreatorUsersPermissions(String projectId, ErrorCollection errorCollection) {
        final Project project;
        Project project1 = null;
        // The finally block runs even when Long.valueOf rejects a null or non-numeric projectId;
        // project1 is then still null, so "Invalid Project ID" is recorded and the
        // NumberFormatException then propagates to the caller.
        try {
            project = projectManager.getProjectObj(Long.valueOf(projectId));
            project1 = project;
        } finally {
            if (project1 == null) {
                errorCollection.addErrorMessage("Invalid Project ID");
            } else if (!validateIsUserJiraAdminOrProjectAdminister(project1)) {
                errorCollection.addErrorMessage("Current user must be a JIRA administrator or at least Project Administer to perform this action");
            }
        }
    }

    /**
     * True for a Jira administrator or for a logged-in user who is project admin of the given
     * project; the admin check runs first.
     */
    public boolean validateIsUserJiraAdminOrProjectAdminister(Project scheduledIssueProject) {
        return theSchedulerManager.isAdmin() || permissionService.isProjectAdmin(jiraAuthenticationContext.getLoggedInUser(), scheduledIssueProject);
    }

    /**
     * Looks the project up by its current key and throws 400 when none matches.
     */
    public Project validateProjectExists(String projectKey) {
        final Project project = projectManager.getProjectByCurrentKey(projectKey);
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        if (project == null) {
            errorCollection.addErrorMessage("Project with given key does not exists");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
        return project;
    }

    /**
     * Treats time as milliseconds since the epoch, e.g. 0 gives the epoch instant; null throws
     * 400.
     */
    public Timestamp validateTimestamp(Long time) {
        if (time == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Missing date param!");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        return new Timestamp(time);
    }

    /**
     * Throws 400 when the list is null or empty, or when any ID does not resolve to a project.
     * Lookups are done per ID and the found count is compared with the list size, e.g. [10, 99]
     * with 99 unknown gives 1 against 2 and fails.
     */
    public void validateSelectedProjects(List<Long> projectIdList) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        if (projectIdList == null || projectIdList.isEmpty()) {
            errorCollection.addErrorMessage("You must select at least one project!");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        } else {
            List<Project> projectsAfterValidation = projectIdList.stream()
                    .map(projectManager::getProjectObj)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (projectsAfterValidation.size() != projectIdList.size()) {
                errorCollection.addErrorMessage("Projects with given ids does not exists");
                throw new BadRequestJiraErrorResponseException(errorCollection);
            }
        }
    }

    /**
     * Returns true when the clone request must be rejected: the clone name already exists in the
     * source job's project, or the clone project string is longer than 254 characters.
     */
    public boolean validateCloneDataBean(CloneDataBean cloneDataBean, ScheduledJob scheduledJob) {
        return scheduledJobService.scheduledJobNameExist(cloneDataBean.getCloneName(), scheduledJob.getProjectId()) || cloneDataBean.getCloneProject().length() > 254;
    }
}
