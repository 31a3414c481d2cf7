/*
 * Declares the operations that run a scheduled job and work out what a run did. A run starts in
 * one of three ways: manually, at a trigger time for a given Trigger, or from a workflow
 * transition. A transition can fire several triggers at once, so that variant returns a list of
 * FireHistoryEntry records instead of one.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.List;

import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.WorkflowTransition;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.service.triggers.ScheduleState;

public interface ScheduledJobExecutionService {
    FireHistoryEntry executeManually(ScheduledJob scheduledJob);
    FireHistoryEntry executeAsScheduled(ScheduledJob scheduledJob, ZonedDateTime triggerDateTime, Trigger trigger);
    List<FireHistoryEntry> executeTriggersForTransition(WorkflowTransition workflowTransition);
    FireHistoryEntryEntity.ExecutionResult checkNextFireAction(ScheduledJob scheduledJob, ZonedDateTime triggerDateTime, FireHistoryEntryEntity.ExecutionType executionType, Trigger trigger);
    /**
     * Unlike the overload above, this one also takes the Issue already created by the run and an
     * int alert day; both overloads return an ExecutionResult rather than a history entry.
     */
    FireHistoryEntryEntity.ExecutionResult checkNextFireAction(ScheduledJob scheduledJob, Issue createdIssue, ZonedDateTime triggerDateTime, FireHistoryEntryEntity.ExecutionType executionType, Trigger trigger, int alertDay);
    /**
     * Combines a job, its ScheduledIssueValidationResult and a SQL Timestamp into a ScheduleState,
     * so validation has to run before this is called.
     */
    ScheduleState checkScheduledJobState(ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, Timestamp timestamp);
}
