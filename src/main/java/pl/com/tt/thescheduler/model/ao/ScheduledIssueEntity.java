/*
 * Maps a SCHEDULED_ISSUE_V2 row describing an issue planned for creation. It combines the
 * inherited issue columns with a SCHEDULED_JOB_ID link to its job.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of issue planned for creation in the database
 */
@Preload({ScheduledIssueEntity.ISSUE_TYPE_ID_COLUMN, ScheduledIssueEntity.ISSUE_LINK_TYPE_ID_COLUMN,
        ScheduledIssueEntity.INCREASE_PRIORITY_COLUMN, ScheduledIssueEntity.CREATE_WHEN_RESOLUTION_COLUMN,
        ScheduledIssueEntity.CREATE_WHEN_MAX_VALUE_COLUMN, ScheduledIssueEntity.CREATE_LINKED_TYPE_COLUMN,
        ScheduledIssueEntity.LAST_REAL_ISSUE_ID_COLUMN, ScheduledIssueEntity.SCHEDULED_JOB_ID_COLUMN,
        ScheduledIssueEntity.INITIAL_ISSUE_STATUS_ID_COLUMN})
@Table("SCHEDULED_ISSUE_V2")
public interface ScheduledIssueEntity extends IssuesInterface {

	// This column is derived from getScheduledJob. ScheduledJobEntity.getScheduledIssueEntity
	// finds this row by matching this column against the job's ID.
	String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    ScheduledJobEntity getScheduledJob();
	@NotNull
    void setScheduledJob(ScheduledJobEntity scheduledJob);

}
