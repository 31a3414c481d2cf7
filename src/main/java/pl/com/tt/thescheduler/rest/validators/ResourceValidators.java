/*
 * Guard methods for REST resources that check the plugin license, that a project or issue type
 * exists, and the caller's Jira or plugin permissions. Each check returns normally, or returns the
 * looked-up object, when it passes. On failure it throws a BadRequest or Forbidden error-response
 * exception carrying an ErrorCollection. Project-based checks each fetch the project through
 * JiraDataService and turn an invalid ServiceOutcome into a bad request, passing on that outcome's
 * own errors. The injected fields are only read, so one instance holds no per-request state.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.ForbiddenJiraErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.JiraDataService;

public class ResourceValidators {
    private final PermissionManager permissionManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final AccessManagerService accessManagerService;
    private final JiraDataService jiraDataService;
    /**
     * Supplies both the license check and the admin shortcut used before plugin access checks.
     */
    private final TheSchedulerManager theSchedulerManager;

    public ResourceValidators(final PermissionManager permissionManager,
                              final GlobalPermissionManager globalPermissionManager,
                              final AccessManagerService accessManagerService,
                              final JiraDataService jiraDataService,
                              final TheSchedulerManager theSchedulerManager) {
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
        this.jiraDataService = jiraDataService;
        this.accessManagerService = accessManagerService;
        this.theSchedulerManager = theSchedulerManager;
    }

    public void validateLicense() {
        if (!theSchedulerManager.isLicenseValid()) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            // Unlike the other failures, this error is keyed to the field name "license" rather
            // than added as a general message.
            errorCollection.addError("license", "TheScheduler plugin license is invalid");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    public void validateProjectIdAndPluginAccessPermission(final ApplicationUser user, final Long projectId) {
        // A null id is rejected here with its own message before any lookup is attempted.
        if (projectId == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Invalid Project ID");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        // Existence is checked first, so an unknown project yields 400 before any 403 permission
        // failure can be raised.
        validateProjectExist(projectId);

        validatePluginAccessPermission(user, projectId);
    }

    public void validatePluginAccessPermission(final ApplicationUser user, final Long projectId) {
        // Admins return at once, so no project lookup happens on this path and an unknown project
        // id passes when this method is called directly.
        if (theSchedulerManager.isAdmin()) {
            return;
        }

        final ServiceOutcome<Project> projectServiceOutcome = jiraDataService.getProject(projectId);
        if (!projectServiceOutcome.isValid()) {
            throw new BadRequestJiraErrorResponseException(projectServiceOutcome.getErrorCollection());
        }

        // Past the admin shortcut the user must be non-null, since its key is read; access is
        // decided per user key and project key, not by numeric id.
        if (!accessManagerService.hasPluginAccessPermission(user.getKey(), projectServiceOutcome.get().getKey())) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have permission to access The Scheduler");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    public void validateCreateIssueProjectPermission(final ApplicationUser user, final Long projectId) {
        final ServiceOutcome<Project> projectServiceOutcome = jiraDataService.getProject(projectId);

        if (!projectServiceOutcome.isValid()) {
            throw new BadRequestJiraErrorResponseException(projectServiceOutcome.getErrorCollection());
        }

        // Permission is checked against the resolved Project object, so the lookup must succeed
        // before this point.
        if (!permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, projectServiceOutcome.get(), user)) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have permission to create issues");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    public void validateAdministerProjectPermission(final ApplicationUser user, final Long projectId) {
        final ServiceOutcome<Project> projectServiceOutcome = jiraDataService.getProject(projectId);

        if (!projectServiceOutcome.isValid()) {
            throw new BadRequestJiraErrorResponseException(projectServiceOutcome.getErrorCollection());
        }

        // Same pattern as the create-issues check, but requiring the project administration
        // permission.
        if (!permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, projectServiceOutcome.get(), user)) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have administer project permission");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Returns the resolved project so callers can reuse it, for example as the project argument of
     * validateIssueTypeExist, without a second lookup.
     */
    public Project validateProjectExist(final Long projectId) {
        final ServiceOutcome<Project> projectServiceOutcome = jiraDataService.getProject(projectId);

        if (!projectServiceOutcome.isValid()) {
            throw new BadRequestJiraErrorResponseException(projectServiceOutcome.getErrorCollection());
        }

        return projectServiceOutcome.get();
    }

    public IssueType validateIssueTypeExist(final Project project, final String issueTypeId) {
        // The issue type is resolved in the context of the given project, so an id that the
        // service rejects for that project fails here as a bad request.
        final ServiceOutcome<IssueType> issueTypeServiceOutcome = jiraDataService.getIssueType(issueTypeId, project);

        if (!issueTypeServiceOutcome.isValid()) {
            throw new BadRequestJiraErrorResponseException(issueTypeServiceOutcome.getErrorCollection());
        }

        return issueTypeServiceOutcome.get();
    }

    public void validateAdministerGlobalPermission(final ApplicationUser user) {
        // Uses Jira's global ADMINISTER key, which is independent of any project.
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Current user doesn't have global administer permission");
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
    }

    public void validateGlobalOrProjectAdminPermission(final ApplicationUser user, final Long projectId) {
        // A null project id means the operation is global: for example, null requires Jira
        // administration, while 10000 needs only administration of that project.
        if (projectId == null) {
            validateAdministerGlobalPermission(user);
        } else {
            validateAdministerProjectPermission(user, projectId);
        }
    }
}
