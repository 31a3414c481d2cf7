/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.List;

public interface JiraWorkflow {
    String getName();

    WorkflowDescriptor getDescriptor();

    /** Initial, global and step actions together. */
    Collection<ActionDescriptor> getAllActions();

    boolean isInitialAction(ActionDescriptor action);

    List<Status> getLinkedStatusObjects();

    /** The step linked to the status, or null when the status is not in this workflow. */
    StepDescriptor getLinkedStep(Status status);

    Status getLinkedStatus(StepDescriptor step);
}
