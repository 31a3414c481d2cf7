/*
 * Host stand-in: the workflows, from the seed's workflows; a project's issues follow the workflow
 * the project names. Also the host methods the issue area uses to create and move issues.
 */
package host.projects;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class HostWorkflowManager implements WorkflowManager {
    private final Map<String, HostWorkflow> workflows;
    private final HostProjectManager projectManager;

    public HostWorkflowManager(Map<String, HostWorkflow> workflows, HostProjectManager projectManager) {
        this.workflows = workflows;
        this.projectManager = projectManager;
    }

    @Override
    public JiraWorkflow getWorkflow(Issue issue) {
        return issue == null ? null : getWorkflow(issue.getProjectId(), issue.getIssueTypeId());
    }

    /** The workflow the project names; the first seeded workflow when the project names none or is unknown. */
    @Override
    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        // The issue type id is ignored; Jira picks the workflow for each issue type through the
        // project's workflow scheme.
        HostProject project = projectManager.getHostProject(projectId);
        HostWorkflow workflow = project == null || project.getWorkflowName() == null ? null : workflows.get(project.getWorkflowName());
        return workflow != null ? workflow : workflows.values().stream().findFirst().orElse(null);
    }

    @Override
    public Collection<JiraWorkflow> getWorkflows() {
        return new ArrayList<>(workflows.values());
    }

    public JiraWorkflow getWorkflow(String name) {
        return name == null ? null : workflows.get(name);
    }

    /** Host method: the status a new issue gets (target of the workflow's first initial action), or null. */
    public Status initialStatus(JiraWorkflow workflow) {
        if (workflow == null || workflow.getDescriptor().getInitialActions().isEmpty()) {
            return null;
        }
        return statusAfter(workflow, workflow.getDescriptor().getInitialActions().get(0));
    }

    /** Host method: the actions an issue in the given status may take: its step's actions, then the global ones. */
    public List<ActionDescriptor> availableActions(Status current, JiraWorkflow workflow) {
        List<ActionDescriptor> actions = new ArrayList<>();
        if (workflow == null) {
            return actions;
        }
        StepDescriptor step = workflow.getLinkedStep(current);
        if (step != null) {
            actions.addAll(step.getActions());
        }
        actions.addAll(workflow.getDescriptor().getGlobalActions());
        return actions;
    }

    /** Host method: the available action with that id, or null when the issue's status does not offer it. */
    public ActionDescriptor findAvailableAction(Status current, JiraWorkflow workflow, int actionId) {
        return availableActions(current, workflow).stream().filter(a -> a.getId() == actionId).findFirst().orElse(null);
    }

    /** Host method: the status an action leads to, in the given workflow. */
    public Status statusAfter(JiraWorkflow workflow, ActionDescriptor action) {
        if (workflow == null || action == null || action.getUnconditionalResult() == null) {
            return null;
        }
        return workflow.getLinkedStatus(workflow.getDescriptor().getStep(action.getUnconditionalResult().getStep()));
    }

    /** Host method: the status an action leads to, in the workflow the action object belongs to. */
    public Status statusAfter(ActionDescriptor action) {
        for (HostWorkflow workflow : workflows.values()) {
            if (workflow.owns(action)) {
                return statusAfter(workflow, action);
            }
        }
        return null;
    }
}
