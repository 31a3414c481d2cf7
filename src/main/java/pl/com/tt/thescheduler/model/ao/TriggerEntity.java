/*
 * Maps each row of TRIGGER_V4, through Active Objects, to a trigger owned by one scheduled job.
 * Only the type, the time zone and the job link are required. The cron, interval, date and
 * workflow-status columns are nullable, so which of them are filled is up to the code writing the
 * row. The skip and manual-execution flags default to false in the schema.
 */
package pl.com.tt.thescheduler.model.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Represents a trigger that can execute a scheduled job.
 */
@Preload
@Table("TRIGGER_V4")
public interface TriggerEntity extends Entity
{
    String ID_COLUMN = "ID";
    String TRIGGER_TYPE_COLUMN = "TRIGGER_TYPE";
    String CRON_EXPRESSION_COLUMN = "CRON_EXPRESSION";
    String TIME_ZONE_ID_COLUMN = "TIME_ZONE_ID";
    String INTERVAL_TYPE_COLUMN = "INTERVAL_TYPE";
    String INTERVAL_DIVIDER_COLUMN = "INTERVAL_DIVIDER";
    String EXECUTION_DATE_COLUMN = "EXECUTION_DATE";
    String START_DATE_COLUMN = "START_DATE";
    String END_DATE_COLUMN = "END_DATE";
    String WORKFLOW_TRIGGER_ISSUE_TYPE_ID_COLUMN = "WORKFLOW_TRIGGER_ISSUE_TYPE_ID";
    String EXECUTE_ON_ALL_SOURCE_STATUSES_COLUMN = "EXECUTE_ON_ALL_SOURCE_STATUSES";
    String SOURCE_STATUS_ID = "SOURCE_STATUS_ID";
    String EXECUTE_ON_ALL_TARGET_STATUSES_COLUMN = "EXECUTE_ON_ALL_TARGET_STATUSES";
    String TARGET_STATUS_ID = "TARGET_STATUS_ID";
    String SKIP_NEXT_EXECUTION_COLUMN = "SKIP_NEXT_EXECUTION";
    String RECENT_MANUAL_EXECUTION_SJ = "RECENT_MANUAL_EXECUTION_SJ";
    String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    public static enum TriggerType {
        CRON,
        INTERVAL,
        RUN_ONCE,
        WORKFLOW;
    }

    public static enum IntervalType {

        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY;

        /**
         * Returns a fixed length in milliseconds. The trailing long literal makes the product a
         * long. DAILY is 24 * 60 * 60 * 1000 = 86,400,000, and WEEKLY is seven times that,
         * 604,800,000. MONTHLY and YEARLY have no case and fall to the default, which throws
         * IllegalStateException, so callers may only ask this of DAILY or WEEKLY.
         */
        public Long getIntervalLength() {
            switch (this) {
                case DAILY:
                    return 24 * 60 * 60 * 1000l;
                case WEEKLY:
                    return 7 * 24 * 60 * 60 * 1000l;
                default:
                    throw new IllegalStateException(this.toString() + " does not support interval length");
            }
        }
    }

    @NotNull
    TriggerType getTriggerType();

    void setTriggerType(TriggerType triggerType);

    String getCronExpression();

    void setCronExpression(String cronExpression);

    @NotNull
    String getTimeZoneId();

    void setTimeZoneId(String timeZoneId);

    IntervalType getIntervalType();

    void setIntervalType(IntervalType intervalType);

    Integer getIntervalDivider();

    void setIntervalDivider(Integer integer);

    Timestamp getExecutionDate();

    void setExecutionDate(Timestamp executionDate);

    Timestamp getStartDate();

    void setStartDate(Timestamp startDate);

    Timestamp getEndDate();

    void setEndDate(Timestamp endDate);

    String getWorkflowTriggerIssueTypeId();

    void setWorkflowTriggerIssueTypeId(String workflowTriggerIssueTypeId);

    Boolean isExecuteOnAllSourceStatuses();

    void setExecuteOnAllSourceStatuses(Boolean executeOnAllSourceStatuses);

    String getSourceStatusId();

    void setSourceStatusId(String statusId);

    Boolean isExecuteOnAllTargetStatuses();

    void setExecuteOnAllTargetStatuses(Boolean executeOnAllTargetStatuses);

    String getTargetStatusId();

    void setTargetStatusId(String statusId);

    @Default("false")
    Boolean isSkipNextExecution();

    @Mutator(SKIP_NEXT_EXECUTION_COLUMN)
    void setSkipNextExecutionColumn(Boolean skipNextExecutionColumn);

    @Default("false")
    Boolean isRecentManualExecutionSj();

    void setRecentManualExecutionSj(Boolean recentManualExecutionSj);

    /**
     * Stored as the non-null SCHEDULED_JOB_ID key, so a trigger can't be saved without a job.
     */
    @NotNull
    ScheduledJobEntity getScheduledJob();

    void setScheduledJob(ScheduledJobEntity scheduledJob);
}
