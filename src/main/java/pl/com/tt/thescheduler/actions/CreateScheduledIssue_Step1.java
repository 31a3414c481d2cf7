/*
 * Drives the first page of a multi-step wizard that defines a scheduled issue: a name, a
 * description, option flags, a creator, a project and issue type, and optionally a parent issue.
 * All state that must outlive the request lives in a per-form context map, including the shared
 * MutableIssue and the field values holder, so the page and step 2 work on the same objects.
 * doDefault restores saved values on page load. On "next", WebWork runs doValidation before
 * doExecute; doExecute then copies the fields into the context and redirects to step 2 with the
 * same formId. On "cancel", it drops this form's session entry and returns to the referer.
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
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import webwork.action.ActionContext;

/**
 * Form properties are filled from request parameters through the public setters; doExecute copies
 * them into the form context, and doDefault reads them back when the page is shown again.
 */
@Scanned
public class CreateScheduledIssue_Step1 extends TheSchedulerFormSupport {
    /**
     * Supplies the logged-in user for the admin checks, the project list, the parent-issue browse
     * check and the forced creator key.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private ScheduledJobService scheduledJobService;
    private FieldWrapperHelper fieldWrapperHelper;
    private ScheduledIssueResourceValidators scheduledIssueResourceValidators;
    private IssueFieldParamService issueFieldParamHelper;

    private AvatarService avatarService;
    private IssueManager issueManager;
    private FieldManager fieldManager;
    private IssueLinkManager issueLinkManager;
    private IssueLinkTypeManager issueLinkTypeManager;
    private PermissionManager permissionManager;
    private ProjectManager projectManager;
    private TheSchedulerManager theSchedulerManager;
    private UserManager userManager;

    private final PermissionService permissionService;

    /**
     * Trimmed by its setter and checked in doValidation: it must be non-empty, at most 200
     * characters, and not already used in the chosen project.
     */
    private String scheduledIssueName;
    private String scheduledIssueDescription;
    private boolean scheduledIssueDisabled;
    private boolean increasePriority;
    private boolean createWhenResolution;
    private boolean createWhenPriorityHasMaxValue;
    private boolean createLinkedLast;
    private boolean createLinkedAll;
    /**
     * Nullable, unlike the primitive flags, so it is stored in the context as is and restored with
     * a plain cast.
     */
    private Long createLinkedTypeId;
    private boolean createAsSubtask;
    private String parentIssueKey;
    /**
     * Controls whether the creator picker is shown; doDefault recomputes it from Jira-admin or
     * project-admin rights.
     */
    private boolean showCreatorField;
    /**
     * A user key rather than a name; doValidation replaces it with the logged-in user's key when
     * that user is not an admin.
     */
    private String scheduledIssueCreatorKey;

    @Autowired
    public CreateScheduledIssue_Step1(@ComponentImport PageBuilderService pbs,
                                      @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                                      @ComponentImport IssueManager issueManager,
                                      @ComponentImport FieldManager fieldManager,
                                      @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                                      @ComponentImport IssueLinkManager issueLinkManager,
                                      @ComponentImport IssueLinkTypeManager issueLinkTypeManager,
                                      @ComponentImport PermissionManager permissionManager,
                                      @ComponentImport ProjectManager projectManager,
                                      @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                      @ComponentImport AvatarService avatarService,
                                      @ComponentImport UserManager userManager,
                                      ScheduledJobService scheduledJobService,
                                      FieldWrapperHelper fieldWrapperHelper,
                                      TheSchedulerManager theSchedulerManager,
                                      IssueFieldParamService issueFieldParamHelper,
                                      ScheduledIssueResourceValidators scheduledIssueResourceValidators,
                                      PermissionService permissionService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        // Starting value only; doDefault overwrites it with the admin check before the input view
        // renders.
        this.showCreatorField = theSchedulerManager.isAdmin();
        this.scheduledIssueResourceValidators = scheduledIssueResourceValidators;
        this.scheduledJobService = scheduledJobService;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.userManager = userManager;
        this.avatarService = avatarService;
        this.permissionService = permissionService;
    }

    /**
     * Page-load entry. Without a form context it reports an invalid form and returns "error".
     * Otherwise it refills the fields from the context, so coming back to this page shows the
     * values saved by an earlier "next".
     */
    @Override
    public String doDefault() throws Exception {
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return "error";
        }
        //Page Load
        scheduledIssueName = (String) getFormContext().get("scheduledIssueName");
        scheduledIssueDescription = (String) getFormContext().get("scheduledIssueDescription");
        scheduledIssueCreatorKey = (String) getFormContext().get("scheduledIssueCreatorKey");

        // Each flag is read only when its key exists, because casting a missing value to Boolean
        // and unboxing it would throw a NullPointerException; an absent key leaves the default
        // false.
        if (getFormContext().containsKey("scheduledIssueDisabled"))
            scheduledIssueDisabled = ((Boolean) getFormContext().get("scheduledIssueDisabled")).booleanValue();
        if (getFormContext().containsKey("increasePriority"))
            increasePriority = ((Boolean) getFormContext().get("increasePriority")).booleanValue();
        if (getFormContext().containsKey("createWhenResolution"))
            createWhenResolution = ((Boolean) getFormContext().get("createWhenResolution")).booleanValue();
        if (getFormContext().containsKey("createWhenPriorityHasMaxValue"))
            createWhenPriorityHasMaxValue = ((Boolean) getFormContext().get("createWhenPriorityHasMaxValue")).booleanValue();
        if (getFormContext().containsKey("createLinkedLast"))
            createLinkedLast = ((Boolean) getFormContext().get("createLinkedLast")).booleanValue();
        if (getFormContext().containsKey("createLinkedAll"))
            createLinkedAll = ((Boolean) getFormContext().get("createLinkedAll")).booleanValue();
        if (getFormContext().containsKey("createLinkedTypeId"))
            createLinkedTypeId = (Long) getFormContext().get("createLinkedTypeId");
        if (getFormContext().containsKey("createAsSubtask"))
            createAsSubtask = ((Boolean) getFormContext().get("createAsSubtask")).booleanValue();
        if (getFormContext().containsKey("parentIssueKey"))
            parentIssueKey = (String) getFormContext().get("parentIssueKey");

        // The project comes from the shared mutable issue; if it is null, only a Jira admin gets
        // the creator field. Example: a project admin whose issue is in their own project gets
        // true.
        Project projectObject = projectManager.getProjectObj(getMutableIssue().getProjectId());
        boolean isJiraAdmin = permissionService.isJiraAdmin(jiraAuthenticationContext.getLoggedInUser());
        boolean isProjectAdmin = projectObject != null && permissionService.isProjectAdmin(jiraAuthenticationContext.getLoggedInUser(), projectObject);

        setShowCreatorField(isJiraAdmin || isProjectAdmin);

        return "input";
    }

    /**
     * Runs after doValidation; any error stops here before the context or the issue is touched.
     */
    protected String doExecute() throws Exception {
        if (getHasAnyErrors()) {
            return "error";
        }
        // Saves the form fields, applies the submitted project and issue type to the mutable
        // issue, records the subtask choice, and then redirects to step 2 carrying the same
        // formId.
        if ("next".equalsIgnoreCase(getAction())) {
            getFormContext().put("scheduledIssueName", this.scheduledIssueName);
            getFormContext().put("scheduledIssueDescription", this.scheduledIssueDescription);
            getFormContext().put("scheduledIssueDisabled", Boolean.valueOf(this.scheduledIssueDisabled));
            getFormContext().put("increasePriority", Boolean.valueOf(this.increasePriority));
            getFormContext().put("createWhenResolution", Boolean.valueOf(this.createWhenResolution));
            getFormContext().put("createWhenPriorityHasMaxValue", Boolean.valueOf(this.createWhenPriorityHasMaxValue));
            getFormContext().put("createLinkedLast", Boolean.valueOf(this.createLinkedLast));
            getFormContext().put("createLinkedAll", Boolean.valueOf(this.createLinkedAll));
            getFormContext().put("createLinkedTypeId", this.createLinkedTypeId);
            getFormContext().put("scheduledIssueCreatorKey", this.scheduledIssueCreatorKey);

            // populateFromParams must come first so the holder has this request's value before
            // updateIssue copies it into the issue; doValidation applies it only when there were
            // no errors, so it is applied again here.
            ProjectField projectField = fieldManager.getProjectField();
            projectField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            projectField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());

            IssueTypeField issueTypeField = fieldManager.getIssueTypeField();
            issueTypeField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            issueTypeField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());

            // Project and type ids are read back from the updated issue and stored in the context
            // at 202 for the next step.
            Project projectObject = getMutableIssue().getProjectObject();
            Long projectId = projectObject.getId();
            IssueType issueType = getMutableIssue().getIssueType();
            Long issueTypeId = Long.valueOf(issueType.getId());

            // Stored before the branch so step 2 knows the choice even when no parent is resolved.
            getFormContext().put("createAsSubtask", Boolean.valueOf(this.createAsSubtask));

            // parentIssueKey is written to the context only when the key resolves to an issue the
            // user may browse; otherwise any earlier context value stays.
            if (this.createAsSubtask) {
                Issue parentIssue = findBrowsableIssue(parentIssueKey);
                if (parentIssue != null) {
                    getFormContext().put("parentIssueKey", parentIssue.getKey());
                    getMutableIssue().setParentId(parentIssue.getId());
                    getMutableIssue().setParentObject(parentIssue);
                }
            } else {
                // Turning the subtask option off clears the parent id, so a parent set during an
                // earlier pass does not remain on the shared issue.
                getMutableIssue().setParentId(null);
            }

            getFormContext().put("projectId", projectId);
            getFormContext().put("issueTypeId", issueTypeId);

            return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step2!default.jspa?formId=" + getFormId());
        }
        // Removes the session entry keyed by "formContext_" plus this formId, which discards the
        // whole wizard state, then redirects to the page the user came from.
        if ("cancel".equalsIgnoreCase(getAction())) {
            String referer = getReferer();
            Map<String, Object> sessionMap = ActionContext.getSession();

            sessionMap.remove("formContext_" + getFormId());
            return getRedirect(referer, true);
        }
        // Reached for any other action value, including null.
        return "none";
    }

    /**
     * Adds an error when the form context is missing; all field checks run only for the "next"
     * action. Errors added here make doExecute return "error".
     */
    protected void doValidation() {
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }
        if ((getAction() != null) && (getAction().equalsIgnoreCase("next"))) {
            // The project field reports into its own collection, which is merged at 251. The issue
            // type field reports straight into this action, which is passed as its error
            // collection.
            OperationContextImpl operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
            ErrorCollection errorCollection = new SimpleErrorCollection();

            ProjectField projectField = fieldManager.getProjectField();
            projectField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            projectField.validateParams(operationContext, errorCollection, this, getMutableIssue(), null);

            // A name of 201 characters gets the length error, but the uniqueness check below
            // writes to the same error key, so a duplicate long name shows only the "exist"
            // message.
            if (scheduledIssueName.length() > 200) {
                this.getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.length"));
            }
            if (!scheduledIssueName.isEmpty()) {
                // Uniqueness is checked against the project id in the field values holder, which
                // is the value just populated from the request, not the issue's current project.
                if (scheduledJobService.scheduledJobNameExist(scheduledIssueName, (Long) getFieldValuesHolder().get("project"))) {
                    this.getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.exist"));
                }
            } else {
                this.getErrors().put("scheduledIssueName", getText("pl.com.tt.thescheduler.errors.scheduled-issue-name.empty"));
            }

            // updateIssue for the project has not run yet, so the admin check uses the project
            // already on the shared issue, not the one submitted in this request.
            Project projectObject = projectManager.getProjectObj(getMutableIssue().getProjectId());
            boolean isJiraAdmin = permissionService.isJiraAdmin(jiraAuthenticationContext.getLoggedInUser());
            boolean isProjectAdmin = projectObject != null && permissionService.isProjectAdmin(jiraAuthenticationContext.getLoggedInUser(), projectObject);

            // Non-admins cannot choose a creator: whatever was submitted is replaced with their
            // own key.
            if (!isJiraAdmin && !isProjectAdmin) {
                setScheduledIssueCreatorKey(jiraAuthenticationContext.getLoggedInUser().getKey());
            }
            // Only an admin can reach this error, by leaving the creator blank.
            if (scheduledIssueCreatorKey == null || scheduledIssueCreatorKey.isEmpty()) {
                this.getErrors().put("scheduledIssueCreatorKey", getText("pl.com.tt.thescheduler.errors.creator.empty"));
            }

            // From here on the project errors count toward getHasAnyErrors.
            addErrorCollection(errorCollection);

            // The submitted project is applied only when no errors exist so far, including name
            // and creator errors, so an invalid name leaves the issue's project unchanged.
            if (!getHasAnyErrors()) {
                projectField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());
            }

            IssueTypeField issueTypeField = fieldManager.getIssueTypeField();
            issueTypeField.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
            issueTypeField.validateParams(operationContext, this, this, getMutableIssue(), null);

            if (!getHasAnyErrors()) {
                issueTypeField.updateIssue(null, getMutableIssue(), getFieldValuesHolder());
            }

            // A blank key gives the "empty" error. A key that matches no issue, or an issue the
            // user cannot browse, gives the "invalid" error.
            if (createAsSubtask) {
                if ((parentIssueKey != null) && (!parentIssueKey.isEmpty())) {
                    Issue parentIssue = findBrowsableIssue(parentIssueKey);
                    if (parentIssue == null) {
                        this.getErrors().put("parentIssueKey", getText("pl.com.tt.thescheduler.errors.parent-issue-key.invalid"));
                    }
                } else {
                    this.getErrors().put("parentIssueKey", getText("pl.com.tt.thescheduler.errors.parent-issue-key.empty"));
                }
            }
        }
    }

    public String getScheduledIssueName() {
        return this.scheduledIssueName;
    }

    public void setScheduledIssueName(String scheduledIssueName) {
        // Surrounding spaces are removed, so "  Daily  " becomes "Daily" and a name of only spaces
        // becomes empty and fails the empty check.
        this.scheduledIssueName = scheduledIssueName.trim();
    }

    public String getScheduledIssueDescription() {
        return this.scheduledIssueDescription;
    }

    public void setScheduledIssueDescription(String scheduledIssueDescription) {
        // The description is trimmed the same way as the name.
        this.scheduledIssueDescription = scheduledIssueDescription.trim();
    }

    public boolean isScheduledIssueDisabled() {
        return this.scheduledIssueDisabled;
    }

    public void setScheduledIssueDisabled(boolean scheduledIssueDisabled) {
        this.scheduledIssueDisabled = true;
    }

    public boolean isIncreasePriority() {
        return this.increasePriority;
    }

    public void setIncreasePriority(boolean increasePriority) {
        this.increasePriority = true;
    }

    public boolean isCreateLinkedLast() {
        return this.createLinkedLast;
    }

    public void setCreateLinkedLast(boolean createLinkedLast) {
        this.createLinkedLast = true;
    }

    public boolean isCreateLinkedAll() {
        return this.createLinkedAll;
    }

    public void setCreateLinkedAll(boolean createLinkedAll) {
        this.createLinkedAll = true;
    }

    public Long getCreateLinkedTypeId() {
        return this.createLinkedTypeId;
    }

    public void setCreateLinkedTypeId(Long createLinkedTypeId) {
        this.createLinkedTypeId = createLinkedTypeId;
    }

    public boolean isCreateWhenResolution() {
        return this.createWhenResolution;
    }

    public void setCreateWhenResolution(boolean createWhenResolution) {
        this.createWhenResolution = createWhenResolution;
    }

    public boolean isCreateWhenPriorityHasMaxValue() {
        return this.createWhenPriorityHasMaxValue;
    }

    public void setCreateWhenPriorityHasMaxValue(boolean createWhenPriorityHasMaxValue) {
        this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
    }

    public String getParentIssueKey() {
        return this.parentIssueKey;
    }

    public void setParentIssueKey(String parentIssueKey) {
        this.parentIssueKey = parentIssueKey;
    }

    public boolean isCreateAsSubtask() {
        return this.createAsSubtask;
    }

    public void setCreateAsSubtask(boolean createAsSubtask) {
        this.createAsSubtask = createAsSubtask;
    }

    public boolean isShowCreatorField() {
        return this.showCreatorField;
    }

    public String getScheduledIssueCreatorKey() {
        // The view gets "" instead of null, but the field itself stays null, so the validation
        // check at 247 still sees the raw value.
        return this.scheduledIssueCreatorKey == null ? "" : this.scheduledIssueCreatorKey;
    }

    public void setScheduledIssueCreatorKey(String scheduledIssueCreatorKey) {
        this.scheduledIssueCreatorKey = scheduledIssueCreatorKey;
    }

    public void setShowCreatorField(boolean showCreatorField) {
        this.showCreatorField = showCreatorField;
    }

    /**
     * True only when the context holds a true flag under this key; an absent key gives false. It
     * is used to make the project picker read-only.
     */
    public Boolean isPreSelectedProjectId() {
        if (getFormContext().containsKey("preSelectedProjectId")) {
            return (Boolean) getFormContext().get("preSelectedProjectId");
        }

        return Boolean.valueOf(false);
    }

    /**
     * Same lookup as isPreSelectedProjectId, for the pre-selected issue flag.
     */
    public Boolean isPreSelectedIssueId() {
        if (getFormContext().containsKey("preSelectedIssueId")) {
            return (Boolean) getFormContext().get("preSelectedIssueId");
        }

        return Boolean.valueOf(false);
    }

    /**
     * Renders the project picker for the create operation. When there are no errors and the issue
     * has no project, it picks the first project in which the user may create issues, or throws
     * IllegalArgumentException if there is none, and then fills the holder from the issue. When
     * there are errors, the holder keeps the submitted values, so the user sees what they entered.
     */
    public String getProjectFieldHtml() {
        ProjectField projectField = fieldManager.getProjectField();

        FieldWrapper projectFieldWrapper = fieldWrapperHelper.getFieldWrapper(projectField);
        OperationContextImpl operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());

        if (!getHasAnyErrors()) {
            if (!projectField.hasValue(getMutableIssue())) {
                Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, jiraAuthenticationContext.getLoggedInUser());
                getMutableIssue().setProjectObject(projects.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Cannot find any available project for Scheduled Issue!")));
            }
            projectFieldWrapper.populateFromIssue(getFieldValuesHolder(), getMutableIssue());

        }
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        // The picker is read-only when either a project or an issue was fixed in advance.
        displayParameters.put("readonly", isPreSelectedProjectId() || isPreSelectedIssueId());

        return projectFieldWrapper.getCreateHtml(null, operationContext, this, getMutableIssue(), displayParameters);
    }

    /**
     * Renders the issue type picker. With no errors it takes the value from the issue first, then
     * the field's defaults, then the project's first issue type. It throws
     * IllegalArgumentException if the issue has no project or the project has no issue types.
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
                    // Refilling the holder after setting the type keeps the rendered selection in
                    // step with the issue.
                    getMutableIssue().setIssueType(project.getIssueTypes().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Cannot find any issue type for selected project!")));
                    issueTypeFieldWrapper.populateFromIssue(getFieldValuesHolder(), getMutableIssue());
                }
            }
        }

        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");

        return issueTypeFieldWrapper.getCreateHtml(null, operationContextImpl, this, getMutableIssue(), displayParameters);
    }

	/**
	 * Looks up the creator only for a non-empty key; otherwise it passes null as both the viewing
	 * user and the avatar owner. It returns the small avatar's absolute URL as a string.
	 */
	public String getCreatorAvatarUrl() {
		ApplicationUser creator = null;

		if (scheduledIssueCreatorKey != null && !scheduledIssueCreatorKey.isEmpty()) {
			creator = userManager.getUserByKey(scheduledIssueCreatorKey);
		}

		return avatarService.getAvatarAbsoluteURL(creator, creator, Avatar.Size.SMALL).toString();
	}

	/**
	 * True only when the stored key resolves to an existing user.
	 */
	public Boolean isCreatorExist() {
		return userManager.getUserByKey(scheduledIssueCreatorKey) != null;
	}

    public IssueLinkType[] getIssueLinkTypes() {
        // Sized from the manager's collection so that toArray fills this exact array and returns
        // it.
        IssueLinkType[] arr = new IssueLinkType[issueLinkTypeManager.getIssueLinkTypes().size()];
        issueLinkTypeManager.getIssueLinkTypes().toArray(arr);
        return arr;
    }

    /**
     * Null when the stored key matches no issue or the user may not browse it.
     */
    public Issue getParentIssue() {
        return findBrowsableIssue(parentIssueKey);
    }

    /**
     * Shared by validation, execute and the view, so all three apply the same rule: the issue must
     * exist and the logged-in user must hold BROWSE_PROJECTS on it.
     */
    private Issue findBrowsableIssue(String issueKey) {
        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, jiraAuthenticationContext.getLoggedInUser())) {
            return null;
        }
        return issue;
    }

    /**
     * The issue lives in the form context, so changes made through it here persist to later
     * requests and to step 2 without being written back.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    @SuppressWarnings("unused")
    private void setMutableIssue(MutableIssue mutableIssue) {
        // Writes to the same context key that getMutableIssue reads.
        getFormContext().put("mutableIssue", mutableIssue);
    }

    /**
     * Holds the raw field values that the project and issue type fields populate from request
     * parameters and render from; the cast is unchecked.
     */
    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>) getFormContext().get("fieldValuesHolder");
    }

    @SuppressWarnings("unused")
    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

    /**
     * Reports whether issue linking is turned on for the whole Jira instance.
     */
    public boolean isIssueLinkingEnabledInJira() {
        return issueLinkManager.isLinkingEnabled();
    }
}
