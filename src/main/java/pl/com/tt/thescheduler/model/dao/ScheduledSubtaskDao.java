/*
 * Subtask-typed form of the generic issue DAO, pairing subtask entities with subtask models.
 */
package pl.com.tt.thescheduler.model.dao;

import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;

public interface ScheduledSubtaskDao extends AbstractIssueDao<ScheduledSubtaskEntity, ScheduledSubtask> {
}
