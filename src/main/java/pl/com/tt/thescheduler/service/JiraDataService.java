/*
 * Looks up a Jira project, an issue type of that project, and source and target statuses of a
 * workflow, each from a raw id. Every method returns a ServiceOutcome instead of throwing: on
 * failure it carries one localized error, keyed by the form field it belongs to ("project",
 * "issuetype", "sourceStatus" or "targetStatus"), and on success it carries the resolved object.
 * Checks run cheapest first and stop at the first failure. A caller resolves the project before
 * the issue type, because getIssueType takes the project that getProject returned.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraDataService {

    private final I18nHelper i18nHelper;
    private final ProjectManager projectManager;
    private final StatusManager statusManager;

    @Autowired
    public JiraDataService(I18nHelper i18nHelper, @ComponentImport ProjectManager projectManager, @ComponentImport StatusManager statusManager) {
        this.i18nHelper = i18nHelper;
        this.projectManager = projectManager;
        this.statusManager = statusManager;
    }

    /**
     * A null id and an id with no matching project both yield an invalid outcome with a single
     * "project" error. Only a non-null project reaches ok.
     */
    public ServiceOutcome<Project> getProject(Long projectId) {
        if (projectId == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("project", i18nHelper.getText("pl.com.tt.thescheduler.errors.project.id.empty"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        // ProjectManager returns null for an unknown id. The next check turns that null into an
        // error, so it never reaches the caller as an ok value.
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("project", i18nHelper.getText("pl.com.tt.thescheduler.errors.project.id.not-exist"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        return ServiceOutcomeImpl.ok(project);
    }

    /**
     * project must be non-null because its issue types are read directly. An issue type that
     * exists in Jira but is not attached to this project is reported as invalid, the same as an
     * unknown id.
     */
    public ServiceOutcome<IssueType> getIssueType(String issueTypeId, Project project) {
        // isBlank rejects null, empty and whitespace-only ids. Any other string goes on to the
        // exact-match lookup, so " 10001" with a leading space is not trimmed and does not match
        // "10001".
        if (StringUtils.isBlank(issueTypeId)) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("issuetype", i18nHelper.getText("pl.com.tt.thescheduler.errors.issue-type.empty"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        // The match is plain String equality against each issue type id of the project. Any one
        // match is enough.
        Optional<IssueType> issueType = project.getIssueTypes().stream()
                .filter(projectIssueType -> projectIssueType.getId().equals(issueTypeId))
                .findAny();

        if (!issueType.isPresent()) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("issuetype", i18nHelper.getText("pl.com.tt.thescheduler.errors.issue-type.invalid"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        return ServiceOutcomeImpl.ok(issueType.get());
    }

    /**
     * The status has to pass three checks in order: the id is non-blank, Jira knows the status,
     * and the workflow maps it to a step.
     */
    public ServiceOutcome<Status> getSourceStatus(String sourceStatusId, JiraWorkflow workflow) {
        if (StringUtils.isBlank(sourceStatusId)) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("sourceStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.source-status.empty"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        Status sourceStatus = statusManager.getStatus(sourceStatusId);
        if (sourceStatus == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("sourceStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.source-status.invalid"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        // A status that exists in Jira but is not used by this workflow has no linked step, so it
        // is rejected even though the lookup above found it.
        if (workflow.getLinkedStep(sourceStatus) == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("sourceStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.source-status.not-in-workflow"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        return ServiceOutcomeImpl.ok(sourceStatus);
    }

    /**
     * Uses the same three checks as getSourceStatus but reports under "targetStatus". Nothing
     * compares the two, so the same status can pass as both source and target.
     */
    public ServiceOutcome<Status> getTargetStatus(String targetStatusId, JiraWorkflow workflow) {
        if (StringUtils.isBlank(targetStatusId)) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("targetStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.target-status.empty"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        Status targetStatus = statusManager.getStatus(targetStatusId);
        if (targetStatus == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("targetStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.target-status.invalid"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        if (workflow.getLinkedStep(targetStatus) == null) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("targetStatus", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.target-status.not-in-workflow"));
            return ServiceOutcomeImpl.from(errorCollection);
        }

        return ServiceOutcomeImpl.ok(targetStatus);
    }

}
