/*
 * Validates that a project, one of its issue types and a status exist before a trigger request
 * goes further, turning the first failed check into a bad-request exception. The constructor
 * passes the shared services to the ResourceValidators parent and keeps the project and status
 * managers for its own lookups. The checks run in a fixed order, so a request with several bad
 * fields reports only the first one.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.JiraDataService;

@Component
public class TriggerResourceValidators extends ResourceValidators {

    private final ProjectManager projectManager;
    private final StatusManager statusManager;

    @Autowired
    public TriggerResourceValidators(@ComponentImport PermissionManager permissionManager, @ComponentImport ProjectManager projectManager, @ComponentImport StatusManager statusManager, @ComponentImport GlobalPermissionManager globalPermissionManager, AccessManagerService accessManagerService, JiraDataService jiraDataService, TheSchedulerManager theSchedulerManager) {
        super(permissionManager, globalPermissionManager, accessManagerService, jiraDataService, theSchedulerManager);
        this.projectManager = projectManager;
        this.statusManager = statusManager;
    }


    /**
     * Checks run project, then issue type, then status; each failure throws
     * BadRequestJiraErrorResponseException carrying one error keyed by field name ("project",
     * "issuetype" or "status"), and a normal return means every check passed. For example,
     * projectId 5 with no such project throws at the second check even if issueTypeId is also
     * blank.
     */
    public void validateIssueStatus(Long projectId, String issueTypeId, String statusId) {

        if (projectId == null) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("project", "Project ID is required");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }
        // The project is loaded before the issue type check because the issue type must be one of
        // this project's issue types.
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("project", "Invalid Project ID");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }

        if (StringUtils.isBlank(issueTypeId)) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("issuetype", "Issue Type ID cannot be empty");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }

        // The match is exact string equality on the ID, so an ID such as " 10001" with a leading
        // space passes the blank check but fails here.
        if (project.getIssueTypes().stream().noneMatch(issueType -> issueType.getId().equals(issueTypeId))) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("issuetype", "Invalid Issue Type ID");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }

        if (StringUtils.isBlank(statusId)) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("status", "Status ID cannot be empty");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }

        // The status is looked up only by its ID; it is not matched against the project or the
        // issue type.
        Status status = statusManager.getStatus(statusId);
        if (status == null) {
            ErrorCollection simpleErrorCollection = new SimpleErrorCollection();
            simpleErrorCollection.addError("status", "Invalid status ID");
            throw new BadRequestJiraErrorResponseException(simpleErrorCollection);
        }

    }


}
