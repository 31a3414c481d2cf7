/*
 * Immutable carrier for one WorkflowTransition between the issue listener, which publishes it, and
 * the async listener, which consumes it.
 */
package pl.com.tt.thescheduler.core.asyncWorkflowTransitionIssueListeners;

import com.atlassian.event.api.AsynchronousPreferred;

import lombok.AllArgsConstructor;
import lombok.Getter;

import pl.com.tt.thescheduler.model.WorkflowTransition;

/**
 * AsynchronousPreferred lets the Atlassian event publisher deliver this event to listeners on a
 * separate thread.
 */
@Getter
@AsynchronousPreferred
@AllArgsConstructor
@SuppressWarnings("checkstyle:DesignForExtension")
public class AsyncWorkflowTransitionIssueEvent {

    private final WorkflowTransition workflowTransition;

}
