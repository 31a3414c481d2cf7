/*
 * Declares the persistence operations for triggers: create one linked to a scheduled job, look
 * triggers up by job, id or workflow transition, delete them, and set or clear the
 * recent-manual-execution flag, each run in an Active Objects transaction.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Transactional
public interface TriggerDao {
    void createTrigger(Trigger trigger, Integer scheduledJobId);

    TriggerEntity[] readAllForScheduledJob(Integer scheduledJobId);

    TriggerEntity[] readWorkflowTriggers(Long projectId, String workflowTriggerIssueTypeId, String sourceStatusId, String targetStatusId);

    TriggerEntity read(Integer id);

    void delete(Integer id);

    void delete(TriggerEntity triggerEntity);

    void delete(RawEntity<?>[] entities);

    void setRecentExecutionSJAsManual(Trigger trigger);

    void setRecentExecutionSJAsNotManual(Trigger trigger);
}
