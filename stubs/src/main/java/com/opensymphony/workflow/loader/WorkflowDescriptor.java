/* Stand-in for the host's API: only the members this plug-in calls. */
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

public class WorkflowDescriptor {
    private final List<StepDescriptor> steps = new ArrayList<>();
    private final List<ActionDescriptor> initialActions = new ArrayList<>();
    private final List<ActionDescriptor> globalActions = new ArrayList<>();

    /** All steps (mutable). */
    public List<StepDescriptor> getSteps() {
        return steps;
    }

    /** Actions that create an issue into its first step (mutable). */
    public List<ActionDescriptor> getInitialActions() {
        return initialActions;
    }

    /** Actions available from every step (mutable). */
    public List<ActionDescriptor> getGlobalActions() {
        return globalActions;
    }

    public StepDescriptor getStep(int id) {
        for (StepDescriptor step : steps) {
            if (step.getId() == id) {
                return step;
            }
        }
        return null;
    }
}
