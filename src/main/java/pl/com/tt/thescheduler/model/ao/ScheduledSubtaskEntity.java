package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of issue planned for creation in the database
 */
@Preload({ScheduledSubtaskEntity.ISSUE_TYPE_ID_COLUMN, ScheduledSubtaskEntity.ISSUE_LINK_TYPE_ID_COLUMN,
        ScheduledSubtaskEntity.INCREASE_PRIORITY_COLUMN, ScheduledSubtaskEntity.CREATE_WHEN_RESOLUTION_COLUMN,
        ScheduledSubtaskEntity.CREATE_WHEN_MAX_VALUE_COLUMN, ScheduledSubtaskEntity.CREATE_LINKED_TYPE_COLUMN,
        ScheduledSubtaskEntity.PARENT_ID_COLUMN, ScheduledSubtaskEntity.LAST_REAL_ISSUE_ID_COLUMN,
        ScheduledSubtaskEntity.SCHEDULED_JOB_ID_COLUMN})
@Table("SCHEDULED_SUBTASK")
public interface ScheduledSubtaskEntity extends IssuesInterface {

    String PARENT_ID_COLUMN = "PARENT_ID";
    String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    ScheduledJobEntity getScheduledJob();
	@NotNull
    void setScheduledJob(ScheduledJobEntity scheduledJob);

    /**
     * Stores the ID of created issue for which current Subtask will be added as a subtask
     * It can be either ScheduledIssue or another Subtask that will be created shortly
     */
    Long getParentId();
    void setParentId(Long parentId);

}
