/*
 * Runs the scheduled-trigger check for a single workflow transition after the issue listener has
 * published it as an AsyncWorkflowTransitionIssueEvent. The listener only logs the issue key and
 * hands the transition to ScheduledJobExecutionService, so this work runs apart from the
 * issue-change listener itself.
 */
package pl.com.tt.thescheduler.core.asyncWorkflowTransitionIssueListeners;

import com.atlassian.event.api.EventListener;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;

/**
 * Async event listener for workflow transition event
 */
@Component
@Slf4j
public class AsyncWorkflowTransitionEventListener {

    /**
     * Holds the service that does the real work; the listener keeps no state of its own.
     */
    private final ScheduledJobExecutionService scheduledJobExecutionService;

    /**
     * Spring constructor based injection
     *
     * @param scheduledJobExecutionService scheduled job execution service
     */
    @Autowired
    public AsyncWorkflowTransitionEventListener(final ScheduledJobExecutionService scheduledJobExecutionService) {
        this.scheduledJobExecutionService = scheduledJobExecutionService;
    }

    /**
     * Execute async code if AsyncWorkflowTransitionIssueEvent occurred
     *
     * @param asyncIssueEvent AsyncWorkflowTransitionIssueEvent
     */
    @EventListener
    public void onWorkflowTransitionEvent(final AsyncWorkflowTransitionIssueEvent asyncIssueEvent) {
        log.debug("The Scheduler asynchronous workflow transition event listener for Issue: {} - executing...",
                asyncIssueEvent.getWorkflowTransition().getIssueKey());

        // The whole transition goes to the service unchanged; it carries project, issue type and
        // source and target status ids.
        scheduledJobExecutionService.executeTriggersForTransition(asyncIssueEvent.getWorkflowTransition());

        // This line is not reached if the service throws, so a missing "executed!" line after an
        // "executing..." one points to a failure.
        log.debug("The Scheduler asynchronous workflow transition event listener for Issue: {} - executed!",
                asyncIssueEvent.getWorkflowTransition().getIssueKey());
    }

}
