/* Host stand-in: a workflow from the seed, over the workflow loader's descriptor classes. */
package host.projects;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostWorkflow implements JiraWorkflow {
    private final String name;
    private final WorkflowDescriptor descriptor;
    /** Step id -> the status the step stands for. */
    private final Map<Integer, Status> statusByStep;

    public HostWorkflow(String name, WorkflowDescriptor descriptor, Map<Integer, Status> statusByStep) {
        this.name = name;
        this.descriptor = descriptor;
        this.statusByStep = statusByStep;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public WorkflowDescriptor getDescriptor() {
        return descriptor;
    }

    /** Initial, global and step actions, each action id once. */
    @Override
    public Collection<ActionDescriptor> getAllActions() {
        Map<Integer, ActionDescriptor> actions = new LinkedHashMap<>();
        descriptor.getInitialActions().forEach(a -> actions.putIfAbsent(a.getId(), a));
        descriptor.getGlobalActions().forEach(a -> actions.putIfAbsent(a.getId(), a));
        for (StepDescriptor step : descriptor.getSteps()) {
            step.getActions().forEach(a -> actions.putIfAbsent(a.getId(), a));
        }
        return new ArrayList<>(actions.values());
    }

    @Override
    public boolean isInitialAction(ActionDescriptor action) {
        return action != null && descriptor.getInitialActions().stream().anyMatch(a -> a.getId() == action.getId());
    }

    /** The statuses of the steps, in step order. */
    @Override
    public List<Status> getLinkedStatusObjects() {
        List<Status> statuses = new ArrayList<>();
        for (StepDescriptor step : descriptor.getSteps()) {
            Status status = statusByStep.get(step.getId());
            if (status != null && !statuses.contains(status)) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    @Override
    public StepDescriptor getLinkedStep(Status status) {
        if (status == null) {
            return null;
        }
        for (StepDescriptor step : descriptor.getSteps()) {
            Status linked = statusByStep.get(step.getId());
            if (linked != null && linked.getId().equals(status.getId())) {
                return step;
            }
        }
        return null;
    }

    @Override
    public Status getLinkedStatus(StepDescriptor step) {
        return step == null ? null : statusByStep.get(step.getId());
    }

    /** True when the action object belongs to this workflow. */
    boolean owns(ActionDescriptor action) {
        return getAllActions().stream().anyMatch(a -> a == action);
    }

    @Override
    public String toString() {
        return name;
    }
}
