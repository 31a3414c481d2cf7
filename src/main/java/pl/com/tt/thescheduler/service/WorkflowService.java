/*
 * Declares workflow queries on statuses for a project and issue type, and one action that moves a
 * newly created issue to a chosen initial status. That action records its outcome into a
 * FireHistoryEntryBuilder supplied by the caller instead of returning a value.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.List;

import pl.com.tt.thescheduler.model.FireHistoryEntry;

public interface WorkflowService {
    Status getAvailableInitialStatus(Project project, IssueType issueType);
    List<Status> getSourceStatuses(Project project, IssueType issueType);
    /**
     * Unlike getAllTargetStatuses, this one is narrowed by an extra initialStatus argument.
     */
    List<Status> getTargetStatuses(Project project, IssueType issueType, Status initialStatus);
    List<Status> getStatusesNextToInitial(Project project, IssueType issueType);
    List<Status> getAllTargetStatuses(Project project, IssueType issueType);
    void transitionCreatedIssueToInitialStatus(Issue issue, Status initialStatus, ApplicationUser user, FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder);
    /**
     * Works on OpenSymphony workflow descriptors and compares a step against a result.
     */
    boolean isNextStepDescriptorsNextTo(StepDescriptor stepDescriptor, ResultDescriptor resultDescriptor);
}
