/*
 * Maps table TRIGGER_V3 through Active Objects, one schedule trigger per row linked to a
 * ScheduledJobEntity. Its columns hold cron expression and time zone, interval kind and divider,
 * an execution date, a start and end date, and a workflow issue type with source and target status
 * filters, with a TriggerType naming the kind of trigger. IntervalType also turns DAILY and WEEKLY
 * into a length in milliseconds.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;

/**
 * With no field list, Preload makes Active Objects select every column whenever a row is loaded,
 * rather than fetching values lazily.
 */
@Preload
@Table("TRIGGER_V3")
public interface TriggerV3Entity extends Entity {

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
    String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    /**
     * The trigger type column is declared not null, so a row cannot be saved without one, while
     * the other getters return wrapper or reference types and may yield null.
     */
    @NotNull
    TriggerType getTriggerType();
    void setTriggerType(TriggerType triggerType);

    String getCronExpression();
    void setCronExpression(String cronExpression);

    String getTimeZoneId();
    void setTimeZoneId(String timeZoneId);

    IntervalType getIntervalType();
    void setIntervalType(IntervalType intervalType);

    Integer getIntervalDivider();
    void setIntervalDivider(Integer intervalDivider);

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
    void setSourceStatusId(String sourceStatusId);

    Boolean isExecuteOnAllTargetStatuses();
    void setExecuteOnAllTargetStatuses(Boolean executeOnAllTargetStatuses);

    String getTargetStatusId();
    void setTargetStatusId(String targetStatusId);

    ScheduledJobEntity getScheduledJob();
    void setScheduledJob(ScheduledJobEntity job);

    enum TriggerType {
        CRON, INTERVAL, RUN_ONCE, WORKFLOW
    }

    enum IntervalType {
        DAILY, WEEKLY, MONTHLY, YEARLY;

        /**
         * Returns the interval in milliseconds: DAILY gives 1000*60*60*24 = 86,400,000 and WEEKLY
         * seven times that, 604,800,000, with the 1000L literal keeping the product in long
         * arithmetic.
         */
        public Long getIntervalLength() {
            switch (this) {
                case DAILY:
                    return 1000L * 60 * 60 * 24;
                case WEEKLY:
                    return 1000L * 60 * 60 * 24 * 7;
                // MONTHLY and YEARLY reach this branch and throw, so callers must check the type
                // before asking for a length.
                default:
                    throw new IllegalStateException(toString() +
                            " does not support interval length");
            }
        }
    }
}
