/*
 * Turns Jira issue-change events into one AsyncWorkflowTransitionIssueEvent for each status
 * change. It keeps only change items whose field is "status" and have both an old and a new status
 * id. For each, it builds a WorkflowTransition from the issue's ids and key and publishes it
 * through the shared EventPublisher. The async listener then picks the event up.
 */
package pl.com.tt.thescheduler.core.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.asyncWorkflowTransitionIssueListeners.AsyncWorkflowTransitionIssueEvent;
import pl.com.tt.thescheduler.model.WorkflowTransition;

/**
 * Jira event listener
 * Entry point to custom jira workflow event triggers
 */
@Component
@Slf4j
public class TheSchedulerIssueListener {

    /**
     * Field name a status change has in an issue's change items; other fields such as assignee are
     * ignored.
     */
    private static final String GENERIC_VALUE_FIELD_STATUS = "status";

    private final EventPublisher eventPublisher;

    /**
     * Spring constructor based injection
     *
     * @param eventPublisher jira event publisher
     */
    @Autowired
    public TheSchedulerIssueListener(@ComponentImport final EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Publish an AsyncWorkflowTransitionIssueEvent for each status change of the issue
     *
     * @param issueEvent IssueChangedEvent
     */
    @EventListener
    public void onIssueEvent(final IssueChangedEvent issueEvent) {
        final Issue issue = issueEvent.getIssue();
        log.debug("The Scheduler issue event listener for Issue: {} - executing...", issue.getKey());

        // One update can change several fields, so a single event may hold several change items.
        final Collection<ChangeItemBean> changeItems = issueEvent.getChangeItems();
        changeItems.stream()
                .filter(changeItem -> GENERIC_VALUE_FIELD_STATUS.equals(changeItem.getField()))
                .forEach(changeItem -> {
                    // From and to hold status ids, not display names.
                    final String oldStatusId = changeItem.getFrom();
                    final String newStatusId = changeItem.getTo();

                    // Both ids are needed to match a source-to-target transition; an item with a
                    // blank old or new id publishes nothing. Example: from "1" to "3" publishes
                    // one event, while from "" to "3" publishes none.
                    if (StringUtils.isNotBlank(oldStatusId) && StringUtils.isNotBlank(newStatusId)) {
                        final WorkflowTransition workflowTransition = WorkflowTransition.builder()
                                .projectId(issue.getProjectId())
                                .issueId(issue.getId())
                                .issueTypeId(issue.getIssueTypeId())
                                .issueKey(issue.getKey())
                                .sourceStatusId(oldStatusId)
                                .targetStatusId(newStatusId)
                                .build();
                        // Each matching item is published on its own, so two status items in one
                        // change give two events.
                        eventPublisher.publish(new AsyncWorkflowTransitionIssueEvent(workflowTransition));
                    }
                });

        log.debug("The Scheduler issue event listener for Issue: {} - executed!", issue.getKey());
    }
}
