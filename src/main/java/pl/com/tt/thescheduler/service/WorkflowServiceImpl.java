/*
 * Resolves the statuses a Jira workflow offers for a project and issue type, and moves a newly
 * created issue into a chosen status. Each lookup fetches the workflow from WorkflowManager by
 * project and issue type ids. A target status is found by following an action's unconditional
 * result to its step id, finding the step with that id in the workflow descriptor and reading the
 * status linked to it. getStatusesNextToInitial chains the initial-status lookup with the
 * target-status lookup. The transition path collects the actions whose result lands on the wanted
 * status's step, tries each through IssueService as the given user, stops at the first success and
 * writes an error into the fire-history builder if none succeeds.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.FireHistoryEntry;

@Component
public class WorkflowServiceImpl implements WorkflowService {
    private static final Logger log = LoggerFactory.getLogger(WorkflowServiceImpl.class);

    private WorkflowManager workflowManager;
    private IssueService issueService;

    @Autowired
    public WorkflowServiceImpl(@ComponentImport WorkflowManager workflowManager,
                               @ComponentImport IssueService issueService) {
        this.workflowManager = workflowManager;
        this.issueService = issueService;
    }

    /**
     * Get initial status for passed issue type in given project
     *
     * @param project   project to get initial status in
     * @param issueType issue issueType to get issue status from
     * @return initial issue status
     */
    @Override
    public Status getAvailableInitialStatus(Project project, IssueType issueType) {
        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
        // The first action the workflow flags as initial is used, and the initial status is where
        // that action's unconditional result lands, not a status flagged on its own.
        Optional<ActionDescriptor> initialStatusOpt = jiraWorkflow.getAllActions().stream()
                .filter(t -> jiraWorkflow.isInitialAction(t))
                .findFirst();
        // With no initial action a NotFoundException is thrown instead of returning null, and
        // getStatusesNextToInitial passes it on to its caller.
        return initialStatusOpt
                .map(t -> getTargetStatusForActionDescriptor(t, jiraWorkflow))
                .orElseThrow(() -> new NotFoundException("Initial issue status not found."));
    }

    @Override
    public List<Status> getSourceStatuses(Project project, IssueType issueType) {
        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
        // Every status linked to any step of the workflow can serve as a source.
        return jiraWorkflow.getLinkedStatusObjects();
    }

    @Override
    public List<Status> getTargetStatuses(Project project, IssueType issueType, Status sourceStatus) {
        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
        // Null when the status is not linked to any step of this workflow, for example a status
        // that belongs to another workflow.
        StepDescriptor sourceStepDescriptor = jiraWorkflow.getLinkedStep(sourceStatus);
        if (sourceStepDescriptor == null) {
            log.warn("Cannot find step for status " + sourceStatus.getName() + " in workflow " + jiraWorkflow.getName());
            return Collections.emptyList();
        } else {
            // The set collapses duplicates when several actions lead to the same status, and the
            // order of the returned list follows HashSet iteration.
            Set<Status> targetStatuses = new HashSet<>();
            // Get target issue statuses linked to source status
            List<ActionDescriptor> sourceActionDescriptors = sourceStepDescriptor.getActions();
            // Each outgoing action of the source step adds the status its unconditional result
            // leads to.
            sourceActionDescriptors.forEach(actionDescriptor ->
                    targetStatuses.add(getTargetStatusForActionDescriptor(actionDescriptor, jiraWorkflow)));
            // Get target issue statuses for global workflow actions
            List<ActionDescriptor> globalActionDescriptors = jiraWorkflow.getDescriptor().getGlobalActions();
            // Global actions are reachable from every step, so their targets are added whatever
            // the source is; a global action back into the source status puts the source itself in
            // the result.
            globalActionDescriptors.forEach(globalActionDescriptor ->
                    targetStatuses.add(getTargetStatusForActionDescriptor(globalActionDescriptor, jiraWorkflow)));
            return new ArrayList<>(targetStatuses);
        }
    }

    @Override
    public List<Status> getStatusesNextToInitial(Project project, IssueType issueType) {
        Status initialStatus = getAvailableInitialStatus(project, issueType);
        return getTargetStatuses(project, issueType, initialStatus);
    }

    /**
     * Returns the same list as getSourceStatuses for the same project and issue type.
     */
    @Override
    public List<Status> getAllTargetStatuses(Project project, IssueType issueType) {
        // use of method getLinkedStatusObjects() assures all available statuses are returned in active workflow
        return workflowManager.getWorkflow(project.getId(), issueType.getId()).getLinkedStatusObjects();
    }

    /**
     * Only the unconditional result is followed and conditional results are ignored; for example
     * an action whose unconditional result points at step 3 yields the status linked to the step
     * with id 3.
     */
    Status getTargetStatusForActionDescriptor(ActionDescriptor actionDescriptor, JiraWorkflow jiraWorkflow) {
        int targetStepDescriptorId = actionDescriptor.getUnconditionalResult().getStep();
        // The step lookup returns null when no step of the descriptor has that id.
        StepDescriptor targetStepDescriptor = getStepDescriptor(targetStepDescriptorId, jiraWorkflow.getDescriptor());
        return jiraWorkflow.getLinkedStatus(targetStepDescriptor);
    }

    private StepDescriptor getStepDescriptor(int stepId, WorkflowDescriptor workflowDescriptor) {
        // getSteps is read as a raw list here, so each element is cast to StepDescriptor and the
        // Optional is raw too.
        Optional stepDescriptorOpt = workflowDescriptor.getSteps().stream()
                .filter(step -> ((StepDescriptor) step).getId() == stepId)
                .findAny();
        return stepDescriptorOpt.isPresent() ? (StepDescriptor) stepDescriptorOpt.get() : null;
    }

    /**
     * Transition created issue to initial status
     *
     * @param issue                   issue to transition to initial status
     * @param status                  transition status
     * @param creatorUser             user that performs the transition
     * @param fireHistoryEntryBuilder history entry of jira issue creation with builder
     */
    @Override
    public void transitionCreatedIssueToInitialStatus(Issue issue, Status status, ApplicationUser creatorUser,
                                                      FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder) {
        // Candidates are all workflow actions whose unconditional result enters the wanted
        // status's step, whatever step they start from; validation later rejects those not
        // available from the issue's current status.
        List<ActionDescriptor> transitionActions = getActionDescriptorsForIssueTransition(issue, status);
        // With no candidates the loop below does nothing, the issue stays in its current status
        // and the error is recorded after it.
        if (transitionActions.isEmpty()) {
            log.error("Not found ActionDescriptors for initial status transition");
        }
        // This cycle stops after the first successful transition
        boolean isTransitionDone = false;
        for (ActionDescriptor transitionAction : transitionActions) {
            // Each attempt validates and then performs the transition as creatorUser.
            isTransitionDone = tryIssueStatusTransition(issue, status, creatorUser, transitionAction);
            if (isTransitionDone) {
                break;
            }
            // Reached only when this attempt failed; the error message is recorded only if no
            // candidate action succeeds.
            log.error("Issue: {} transition to status {} failed", issue, status);
        }
        // Also true when the candidate list was empty, so that case gets both the log entry above
        // and this error message.
        if (!isTransitionDone) {
            // The translated status name goes into the history message, while the log lines use
            // the plain name.
            fireHistoryEntryBuilder.errorMessage("Issue transition to status "
                    + status.getNameTranslation() + " failed");
        }
    }

    private boolean tryIssueStatusTransition(Issue issue, Status status, ApplicationUser creatorUser,
                                             ActionDescriptor transitionAction) {
        // Validation gets empty input parameters, so no field values are supplied; a transition
        // that needs them fails validation and the loop tries the next candidate.
        IssueService.TransitionValidationResult transitionValidationResult = issueService
                .validateTransition(creatorUser,
                        issue.getId(),
                        transitionAction.getId(),
                        new IssueInputParametersImpl());
        if (transitionValidationResult.isValid()) {
            try {
                // The result of the transition is checked as well, so a transition that passed
                // validation but failed on execution also counts as not done.
                return issueService.transition(creatorUser, transitionValidationResult).isValid();
            } catch (IllegalArgumentException e) {
                log.error("Transition issue with id: " + issue.getId() +
                        " to status " + status.getName() + " failed.", e);
                return false;
            }
        }
        return false;
    }

    private List<ActionDescriptor> getActionDescriptorsForIssueTransition(Issue issue, Status status) {
        // The workflow comes from the issue itself, not from project and issue type ids as in the
        // lookups above.
        JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        StepDescriptor linkedStep = workflow.getLinkedStep(status);
        return workflow.getAllActions().stream()
                .filter(t -> isNextStepDescriptorsNextTo(linkedStep, t.getUnconditionalResult()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isNextStepDescriptorsNextTo(StepDescriptor step, ResultDescriptor resultDescriptor) {
        // True when the result's target step id equals the step's id; for a step with id 2 and a
        // result pointing at step 2 this returns true.
        return step.getId() == resultDescriptor.getStep();
    }

}
