/*
 * Maps rows of TRIGGER_V2 to a required cron expression with optional start and end dates, like
 * TriggerV1Entity. It is linked through SCHEDULED_JOB_ID to the current ScheduledJobEntity instead
 * of an old scheduled issue. Unlike in TriggerEntity, the job link here has no @NotNull, so a row
 * may exist without a job.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;

/**
 * Represents a trigger that can execute a scheduled job.
 */
@Preload({"CRON_EXPRESSION", "START_DATE", "END_DATE", "SCHEDULED_JOB_ID"})
@Table("TRIGGER_V2")
public interface TriggerV2Entity extends Entity
{
    String ID_COLUMN = "ID";
    String CRON_EXPRESSION_COLUMN = "CRON_EXPRESSION";
    String START_DATE_COLUMN = "START_DATE";
    String END_DATE_COLUMN = "END_DATE";
    String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    @NotNull
    String getCronExpression();

    void setCronExpression(String cronExpression);

    Timestamp getStartDate();

    void setStartDate(Timestamp startDate);

    Timestamp getEndDate();

    void setEndDate(Timestamp endDate);

    ScheduledJobEntity getScheduledJob();

    void setScheduledJob(ScheduledJobEntity scheduledIssueV1Entity);
}
