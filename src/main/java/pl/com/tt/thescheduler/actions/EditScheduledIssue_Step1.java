/*
 * Runs the first step of a multi-request wizard that edits a scheduled job: the name, description,
 * flags, creator, project, issue type and optional parent issue. All wizard state lives in a form
 * context map keyed by form id, which also holds the mutable issue and the field values holder
 * that the Jira project and issue-type fields read and write. doDefault copies stored values into
 * the action's fields and checks edit permission. doValidation checks the submitted values, and it
 * runs before doExecute in the WebWork lifecycle. On "next", doExecute writes the values back,
 * applies project, type and parent to the issue, and redirects to step 2 with the same form id. On
 * "cancel", it drops the context and returns to the referring page.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.ProjectField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import webwork.action.ActionContext;

@Scanned
public class EditScheduledIssue_Step1 extends TheSchedulerFormSupport {
    private TheSchedulerManager theSchedulerManager;
    private ScheduledJobService scheduledJobService;
    private FieldWrapperHelper fieldWrapperHelper;
    private IssueFieldParamService issueFieldParamHelper;
    private ScheduledIssueResourceValidators scheduledIssueResourceValidators;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private AvatarService avatarService;
    private IssueManager issueManager;
    private FieldManager fieldManager;
    private IssueLinkManager issueLinkManager;
    private IssueLinkTypeManager issueLinkTypeManager;
    private PermissionManager permissionManager;
    private ProjectManager projectManager;
    private UserManager userManager;
    private I18nHelper i18nHelper;
    private final PermissionService permissionService;

    private String scheduledIssueName;
    private String scheduledIssueDescription;

    /**
     * Starts false in the constructor and is replaced only when the form context holds the key; it
     * is passed back into the context on "next".
     */
    private Boolean editionAfterClone;

    private boolean scheduledIssueDisabled;
    private boolean increasePriority;
    private boolean createWhenResolution;
    private boolean createWhenPriorityHasMaxValue;
    /**
     * User key of the job's creator. For users who are not admins, doValidation replaces it with
     * the stored job's creator, and its getter maps null to an empty string.
     */
    private String scheduledIssueCreatorKey;
    /**
     * Set first from theSchedulerManager.isAdmin(), then recomputed in doDefault from Jira-admin
     * or project-admin rights on the job's project.
     */
    private boolean showCreatorField;


    private boolean createLinkedLast;
    private boolean createLinkedAll;;
    /**
     * Boxed, so it stays null when the form context has no link type; it is written back as is on
     * "next".
     */
    private Long createLinkedTypeId;

    private boolean createAsSubtask;
    /**
     * Read from the request and resolved through issueManager in both doValidation and doExecute;
     * stored in the context only after it resolves.
     */
    private String parentIssueKey;

    @Autowired
    public EditScheduledIssue_Step1(@ComponentImport PageBuilderService pbs, @ComponentImport FieldsResourceIncluder fieldResourceIncluder, @ComponentImport AvatarService avatarService, @ComponentImport IssueManager issueManager, @ComponentImport FieldManager fieldManager, @ComponentImport IssueLinkTypeManager issueLinkTypeManager, @ComponentImport IssueLinkManager issueLinkManager, @ComponentImport JiraAuthenticationContext jiraAuthenticationContext, @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory, @ComponentImport PermissionManager permissionManager, @ComponentImport ProjectManager projectManager, @ComponentImport UserManager userManager, ScheduledJobService scheduledJobService, TheSchedulerManager theSchedulerManager, FieldWrapperHelper fieldWrapperHelper, IssueFieldParamService issueFieldParamHelper, ScheduledIssueResourceValidators scheduledIssueResourceValidators, @ComponentImport I18nHelper i18nHelper,
                                           PermissionService permissionService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.avatarService = avatarService;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.userManager = userManager;

        this.theSchedulerManager = theSchedulerManager;
        this.scheduledJobService = scheduledJobService;
        this.scheduledIssueResourceValidators = scheduledIssueResourceValidators;
        // Initial value only, used until doDefault reads the job's project.
        this.showCreatorField = theSchedulerManager.isAdmin();
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.i18nHelper = i18nHelper;
        this.permissionService = permissionService;
        editionAfterClone = false;
    }

    @Override
    public String doDefault() throws Exception {
        // Without a form context for this form id there is no job to edit, so the page shows an
        // error instead of the form.
        if (!hasFormContext()) {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return "error";
        }

        // Both reads are plain casts, so a missing key leaves the field null.
        scheduledIssueName = (String) getFormContext().get("scheduledIssueName");
        scheduledIssueDescription = (String) getFormContext().get("scheduledIssueDescription");
        // The containsKey guards keep the primitive flags at their default false when the context
        // has no entry.
        if (getFormContext().containsKey("scheduledIssueDisabled")) {
            scheduledIssueDisabled = (Boolean) getFormContext().get("scheduledIssueDisabled");
        }

        if(getFormContext().containsKey("editionAfterClone")){
            editionAfterClone =  (Boolean) getFormContext().get("editionAfterClone");
        }
        if(getFormContext().containsKey("increasePriority")){
            increasePriority =  (Boolean) getFormContext().get("increasePriority");
        }
        // Unlike the flags above, this read also needs a non-null value, so a stored null leaves
        // the field false.
        if(getFormContext().containsKey("createWhenPriorityHasMaxValue") && null != (Boolean) getFormContext().get("createWhenPriorityHasMaxValue")){
            createWhenPriorityHasMaxValue =  (Boolean) getFormContext().get("createWhenPriorityHasMaxValue");
        }

        if(getFormContext().containsKey("createWhenResolution") && null != (Boolean) getFormContext().get("createWhenResolution")){
            createWhenResolution =  (Boolean) getFormContext().get("createWhenResolution");
        }
        if(getFormContext().containsKey("scheduledIssueCreatorKey")) {
            scheduledIssueCreatorKey = (String) getFormContext().get("scheduledIssueCreatorKey");
        }

        if(getFormContext().containsKey("createLinkedLast")){
            createLinkedLast =  (Boolean) getFormContext().get("createLinkedLast");
        }
        if(getFormContext().containsKey("createLinkedAll")){
            createLinkedAll =  (Boolean) getFormContext().get("createLinkedAll");
        }
        if(getFormContext().containsKey("createLinkedTypeId")){
            createLinkedTypeId =  (Long) getFormContext().get("createLinkedTypeId");
        }


        if(getFormContext().containsKey("createAsSubtask")){
            createAsSubtask =  (Boolean) getFormContext().get("createAsSubtask");
        }
        if(getFormContext().containsKey("parentIssueKey")){
            parentIssueKey =  (String) getFormContext().get("parentIssueKey");
        }

        // check if the user has any permission to edit scheduled jobs on the project
        boolean hasPermissions = false;
        // Permission is worked out only from the job stored in the context; without one,
        // hasPermissions stays false and the error branch below runs.
        if (getFormContext().containsKey("scheduledJob")) {
            ScheduledJob scheduledJob = (ScheduledJob) getFormContext().get("scheduledJob");
            hasPermissions = permissionService.hasPermissionForCurrentUser(scheduledJob);
            Project projectObject = projectManager.getProjectObj(scheduledJob.getProjectId());
            boolean isJiraAdmin = permissionService.isJiraAdmin(jiraAuthenticationContext.getLoggedInUser());
            // A project id that no longer resolves counts as not project admin rather than
            // failing.
            boolean isProjectAdmin = projectObject != null && permissionService.isProjectAdmin(jiraAuthenticationContext.getLoggedInUser(), projectObject);
            setShowCreatorField(isJiraAdmin || isProjectAdmin);
        }

        if (!hasPermissions) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-edit-permission"));
            return "error";
        }

        return INPUT;
    }

    @Override
    protected String doExecute() throws Exception {
        // Errors collected by doValidation stop both the "next" and the "cancel" paths here.
        if (getHasAnyErrors()) {
            return "error";
        }

        if ("next".equalsIgnoreCase(getAction())) {

            // Everything step 1 owns is stored in the form context so that step 2, which gets only
            // the form id, can read it.
            getFormContext().put("scheduledIssueName", scheduledIssueName);
            getFormContext().put("scheduledIssueDescription", scheduledIssueDescription);
            getFormContext().put("scheduledIssueDisabled", scheduledIssueDisabled);
            getFormContext().put("increasePriority", increasePriority);
            getFormContext().put("createWhenResolution", createWhenResolution);
            getFormContext().put("createWhenPriorityHasMaxValue", createWhenPriorityHasMaxValue);

            getFormContext().put("createLinkedLast", createLinkedLast);
            getFormContext().put("createLinkedAll", createLinkedAll);
            getFormContext().put("createLinkedTypeId", createLinkedTypeId);


            getFormContext().put("editionAfterClone", editionAfterClone);

            getFormContext().put("scheduledIssueCreatorKey", scheduledIssueCreatorKey);

            // populate issue object with values selected by the user
            ProjectField projectField = (ProjectField) fieldManager.getProjectField();
            projectField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            projectField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());

            IssueTypeField issueTypeField = (IssueTypeField) fieldManager.getIssueTypeField();
            issueTypeField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            issueTypeField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());

            Project projectObject = getMutableIssue().getProjectObject();
            Long projectId = projectObject.getId();
            IssueType issueType = getMutableIssue().getIssueType();
            // Issue type ids are Strings in Jira, so "10001" becomes 10001L for the context.
            Long issueTypeId = Long.valueOf(issueType.getId());

            getFormContext().put("createAsSubtask", createAsSubtask);
            // The parent key is stored only after it resolves to an issue, and the parent is set
            // both by id and by object on the mutable issue.
            if (createAsSubtask) {
                Issue parentIssue = issueManager.getIssueObject(parentIssueKey);
                if (parentIssue != null) {
                    getFormContext().put("parentIssueKey", parentIssue.getKey());
                    getMutableIssue().setParentId(parentIssue.getId());
                    getMutableIssue().setParentObject(parentIssue);
                }
            } else {
                // For a top-level issue, the parent id is cleared so that a parent chosen in an
                // earlier pass does not carry over.
                getMutableIssue().setParentId(null);
            }

            // Step 2 reads these two ids from the context to build its field screen.
            getFormContext().put("projectId", projectId);
            getFormContext().put("issueTypeId", issueTypeId);

            return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue_Step2!default.jspa?formId=" + getFormId());
        }

        if ("cancel".equalsIgnoreCase(getAction())) {
            // Removing the "formContext_" + formId session entry throws away all wizard state,
            // including the mutable issue, before going back to the page the user came from.
            final String referer = getReferer();
            final Map<String, Object> sessionMap = ActionContext.getSession();
            sessionMap.remove("formContext_" + getFormId());

            return getRedirect(referer, true);
        }

        // Any other action value falls through to "none".
        return  "none";
    }

    protected void doValidation() {
        if (!hasFormContext()) {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }

        // Fields are checked as if creating an issue, since the wizard builds a template issue
        // rather than editing a stored one.
        OperationContextImpl operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());

        // Project field errors are held here and merged into the action only on the "next" path.
        ErrorCollection errorCollection = new SimpleErrorCollection();

        ProjectField projectField = (ProjectField) fieldManager.getProjectField();
        projectField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
        projectField.validateParams(operationContext, errorCollection, this, getMutableIssue(), null);

        if ("next".equalsIgnoreCase(getAction())) {
            // check the scheduledIssueName
            if (scheduledIssueName.length() > 200) {
                getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.length"));
            }

           if (!scheduledIssueName.isEmpty()) {
               ScheduledJob scheduledJob = (ScheduledJob)getFormContext().get("scheduledJob");
               // If the name is unchanged apart from case, there is no lookup; for example,
               // renaming "Weekly" to "weekly" passes. Otherwise the name must be unused in the
               // project held in the field values holder under "project".
               if (!scheduledIssueName.equalsIgnoreCase(scheduledJob.getName()) && scheduledJobService.scheduledJobNameExist(scheduledIssueName, (Long)getFieldValuesHolder().get("project")))
               {
                   getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.exist"));
               }
            } else {
                getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.empty"));
            }

            // check the creator
            Project projectObject = getMutableIssue().getProjectObject();
            // Users who are not Jira admins or project administrators cannot change the creator:
            // the job is reloaded by id and its stored creator overrides the submitted key. If no
            // creator is found, the submitted key stays.
            Boolean isAdminOrProjectAdminister = scheduledIssueResourceValidators.validateIsUserJiraAdminOrProjectAdminister(projectObject);
            if (!isAdminOrProjectAdminister) {
                Integer itemId = ((ScheduledJob) getFormContext().get("scheduledJob")).getId();
                ScheduledJob scheduledJob = scheduledJobService.read(itemId);
                ApplicationUser previousCreator = issueFieldParamHelper.getSJCreator(scheduledJob);
                if (previousCreator != null) {
                    setScheduledIssueCreatorKey(previousCreator.getKey());
                }
            }
            if (scheduledIssueCreatorKey == null || scheduledIssueCreatorKey.isEmpty()) {
                getErrors().put("scheduledIssueCreatorKey", getText("pl.com.tt.thescheduler.errors.creator.empty"));
            }

            addErrorCollection(errorCollection);

            // The project is applied to the issue only when no error has been recorded yet, so a
            // failed submission does not change the issue.
            if (!getHasAnyErrors()) {
                projectField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());
            }

            IssueTypeField issueTypeField = (IssueTypeField) fieldManager.getIssueTypeField();
            issueTypeField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            // Issue type errors go straight into this action, unlike the project errors collected
            // above.
            issueTypeField.validateParams(operationContext, this, this, getMutableIssue(), null);

            if (!getHasAnyErrors()) {
                issueTypeField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());
            }

            // A subtask needs a parent key that resolves to an existing issue; an empty key and an
            // unknown key get different messages.
            if (createAsSubtask) {
                if (parentIssueKey != null && !parentIssueKey.isEmpty()) {
                    Issue parentIssue = issueManager.getIssueObject(parentIssueKey);
                    if (parentIssue == null) {
                        getErrors().put("parentIssueKey", getText("pl.com.tt.thescheduler.errors.parent-issue-key.invalid"));
                    }
                } else  {
                    getErrors().put("parentIssueKey", getText("pl.com.tt.thescheduler.errors.parent-issue-key.empty"));
                }
            }
        }
    }

    public String getScheduledIssueName() {
        return scheduledIssueName;
    }

    public void setScheduledIssueName(String scheduledIssueName) {
        // Trimming here means "  Daily " is saved and checked as "Daily".
        this.scheduledIssueName = scheduledIssueName.trim();
    }

    public String getScheduledIssueDescription() {
        return scheduledIssueDescription;
    }

    public void setScheduledIssueDescription(String scheduledIssueDescription) {
        this.scheduledIssueDescription = scheduledIssueDescription.trim();
    }

    public boolean isScheduledIssueDisabled() {
        return scheduledIssueDisabled;
    }

    public void setScheduledIssueDisabled(boolean scheduledIssueDisabled) {
        // The argument is not read; any call leaves the flag true.
        this.scheduledIssueDisabled = true;
    }

    public boolean isIncreasePriority() {
        return increasePriority;
    }

    public void setIncreasePriority(boolean increasePriority) {
        this.increasePriority = true;
    }

    public boolean isCreateLinkedLast() {
        return createLinkedLast;
    }

    public void setCreateLinkedLast(boolean createLinkedLast) {
        this.createLinkedLast = true;
    }

    public boolean isCreateLinkedAll() {
        return createLinkedAll;
    }

    public void setCreateLinkedAll(boolean createLinkedAll) {
        this.createLinkedAll = true;
    }

    public Long getCreateLinkedTypeId() {
        return createLinkedTypeId;
    }

    public void setCreateLinkedTypeId(Long createLinkedTypeId) {
        this.createLinkedTypeId = createLinkedTypeId;
    }

    public String getScheduledIssueCreatorKey() {
        // The view gets an empty string instead of null when no creator is set.
        return scheduledIssueCreatorKey == null ? "" : scheduledIssueCreatorKey;
    }

    public void setScheduledIssueCreatorKey(String scheduledIssueCreatorKey) {
        this.scheduledIssueCreatorKey = scheduledIssueCreatorKey;
    }

    public Boolean isPreSelectedProjectId() {
        // When the context has no such key, the answer is false.
        if (getFormContext().containsKey("preSelectedProjectId")) {
            return (Boolean)getFormContext().get("preSelectedProjectId");
        }
        return false;
    }

    public Boolean isPreSelectedIssueId() {
        if (getFormContext().containsKey("preSelectedIssueId")) {
            return (Boolean)getFormContext().get("preSelectedIssueId");
        }
        return false;
    }

    /**
     * Renders the project selector from the shared field values holder. When there are no errors
     * and the issue has no project, it picks the first project where the user can create issues,
     * and throws if there is none. When errors exist, the holder keeps the submitted values so the
     * form shows them again.
     */
    public String getProjectFieldHtml() {
        ProjectField projectField = fieldManager.getProjectField();
        FieldWrapper projectFieldWrapper = fieldWrapperHelper.getFieldWrapper(projectField);

        OperationContextImpl operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
        if (!getHasAnyErrors()) {
            if (!projectField.hasValue(getMutableIssue())) {
                // set any available project
                Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, jiraAuthenticationContext.getLoggedInUser());
                getMutableIssue().setProjectObject(projects.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Cannot find any available project for Scheduled Issue!")));
            }
            projectFieldWrapper.populateFromIssue(getFieldValuesHolder(), getMutableIssue());
        }

        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        // The selector is read-only unless theSchedulerManager reports an admin.
        displayParameters.put("readonly", !theSchedulerManager.isAdmin());
        String createHtml = projectFieldWrapper.getCreateHtml(null, operationContext, this, getMutableIssue(), displayParameters);

        return createHtml;
    }

    /**
     * Renders the issue-type selector, filling the holder in this order: the issue's own type,
     * then the field's defaults, then the first issue type of the issue's project. It throws if no
     * project is set or the project has no issue types. As with the project field, the holder is
     * left alone when errors exist.
     */
    public String getIssueTypeFieldHtml() {
        IssueTypeField issueTypeField = fieldManager.getIssueTypeField();
        FieldWrapper issueTypeFieldWrapper = fieldWrapperHelper.getFieldWrapper(issueTypeField);

        OperationContextImpl operationContextImpl = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
        if (!getHasAnyErrors()) {
            if (issueTypeField.hasValue(getMutableIssue())) {
                issueTypeFieldWrapper.populateFromIssue(getFieldValuesHolder(), getMutableIssue());
            } else {
                issueTypeFieldWrapper.populateDefaults(getFieldValuesHolder(), getMutableIssue());
                if (!issueTypeField.hasValue(getMutableIssue())) {
                    Project project = getMutableIssue().getProjectObject();
                    if (project == null) {
                        throw new IllegalArgumentException("Cannot find any available project for Scheduled Issue!");
                    }
                    getMutableIssue().setIssueType(project.getIssueTypes().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Cannot find any issue type for selected project!")));
                    issueTypeFieldWrapper.populateFromIssue(getFieldValuesHolder(), getMutableIssue());
                }
            }
        }
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        String createHtml = issueTypeFieldWrapper.getCreateHtml(null, operationContextImpl, this, getMutableIssue(), displayParameters);

        return createHtml;
    }

    /**
     * The creator is null when no key is set or no user has that key; the same user object is
     * passed both as the avatar owner and as the viewing user.
     */
    public String getCreatorAvatarUrl() {
        ApplicationUser creator = null;
        if (scheduledIssueCreatorKey != null && !scheduledIssueCreatorKey.isEmpty()) {
            creator = userManager.getUserByKey(scheduledIssueCreatorKey);
        }

        return avatarService.getAvatarAbsoluteURL(creator, creator, Avatar.Size.SMALL).toString();
    }

    public Boolean isCreatorExist() {
        return userManager.getUserByKey(scheduledIssueCreatorKey) != null;
    }

    public boolean isCreateWhenResolution() {
        return createWhenResolution;
    }

    public void setCreateWhenResolution(boolean createWhenResolution) {
        this.createWhenResolution = createWhenResolution;
    }

    public boolean isCreateWhenPriorityHasMaxValue() {
        return createWhenPriorityHasMaxValue;
    }

    public void setCreateWhenPriorityHasMaxValue(boolean createWhenPriorityHasMaxValue) {
        this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
    }

    public boolean isCreateAsSubtask() {
        return createAsSubtask;
    }

    public void setCreateAsSubtask(boolean createAsSubtask) {
        this.createAsSubtask = createAsSubtask;
    }

    public String getParentIssueKey() {
        return parentIssueKey;
    }

    public void setParentIssueKey(String parentIssueKey) {
        this.parentIssueKey = parentIssueKey;
    }

    public boolean isShowCreatorField() {
        return showCreatorField;
    }

    public void setShowCreatorField(boolean showCreatorField) {
        this.showCreatorField = showCreatorField;
    }

    /**
     * Copies the link types into an array sized from one call to the manager, then fills it from a
     * second call.
     */
    public IssueLinkType[] getIssueLinkTypes() {
        IssueLinkType[] arr = new IssueLinkType[ issueLinkTypeManager.getIssueLinkTypes().size()];
        issueLinkTypeManager.getIssueLinkTypes().toArray(arr);
        return arr;
    }

    public Issue getParentIssue() {
        return issueManager.getIssueObject(parentIssueKey);
    }

    /**
     * The mutable issue lives in the form context rather than in a field, so changes made by one
     * request are seen by the next step of the wizard.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue)getFormContext().get("mutableIssue");
    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    /**
     * The holder that the Jira field objects populate and read. It comes from the form context
     * with an unchecked cast, so it is shared across wizard requests.
     */
    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>)getFormContext().get("fieldValuesHolder");
    }

    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

    public Boolean getEditionAfterClone() {
        return editionAfterClone;
    }

    /**
     * Lets the view know whether Jira issue linking is turned on.
     */
    public boolean isIssueLinkingEnabledInJira() {
        return issueLinkManager.isLinkingEnabled();
    }
}
