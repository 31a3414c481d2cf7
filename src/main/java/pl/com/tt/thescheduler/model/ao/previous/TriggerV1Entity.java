/*
 * Maps rows of TRIGGER to a required cron expression with an optional start and end date,
 * belonging to an old-format scheduled issue through SCHEDULED_ISSUE_ID.
 * ScheduledIssueV1Entity.getTriggers lists a job's rows by that key, and @Preload fetches the
 * listed columns with each row.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Represents a trigger that can execute a scheduled job.
 */
@Preload({"CRON_EXPRESSION", "START_DATE", "END_DATE", "SCHEDULED_ISSUE_ID"})
@Table("TRIGGER")
public interface TriggerV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String CRON_EXPRESSION_COLUMN = "CRON_EXPRESSION";
    String START_DATE_COLUMN = "START_DATE";
    String END_DATE_COLUMN = "END_DATE";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";

    @NotNull
    String getCronExpression();

    void setCronExpression(String cronExpression);

    Timestamp getStartDate();

    void setStartDate(Timestamp startDate);

    Timestamp getEndDate();

    void setEndDate(Timestamp endDate);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssueV1Entity);
}
