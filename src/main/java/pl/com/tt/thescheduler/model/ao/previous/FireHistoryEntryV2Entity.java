/*
 * Maps rows of FIRE_HISTORY_V2 to one run of a scheduled job. A run records the issue it created
 * if any, who fired it and when, whether it was fired by hand, the project, and the action and
 * outcome. Action and outcome are held as the two nested enums, and each enum constant also
 * carries a display label. The job is kept as a plain SCHEDULED_JOB_ID integer rather than an
 * entity relation, so nothing here ties the row to a job table, and a job must be looked up by
 * that number.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An entry in the fire history of the scheduled job.
 */
@Preload({"ISSUE_ID", "FIRED_BY", "FIRED_AT", "FIRED_MANUALLY", "RESULT",
        "EXECUTED_ACTION", "EXECUTED_STATUS", "PROJECT_ID", "SCHEDULED_JOB_ID"})
@Table("FIRE_HISTORY_V2")
public interface FireHistoryEntryV2Entity extends Entity
{
    String ID_COLUMN = "ID";
    String ISSUE_ID_COLUMN = "ISSUE_ID";
    String FIRED_BY_COLUMN = "FIRED_BY";
    String FIRED_AT_COLUMN = "FIRED_AT";
    String FIRED_MANUALLY_COLUMN = "FIRED_MANUALLY";
    String RESULT_COLUMN = "RESULT";
    String EXECUTED_ACTION_COLUMN = "EXECUTED_ACTION";
    String EXECUTED_STATUS_COLUMN = "EXECUTED_STATUS";
    String PROJECT_ID_COLUMN = "PROJECT_ID";
    String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

    /**
     * The available values for executed action description.
     */
    public enum ExecutedAction
    {
        /**
         * Each constant carries a display label, returned by getAction, that is separate from the
         * constant's name; for example, NOT_AVAILABLE gives "N/A".
         */
        CREATE_ISSUE("Create issue"),
        INCREASE_PRIORITY("Increase priority"),
        CALENDAR_DAY_OFF("Calendar day off"),
        NOT_AVAILABLE("N/A"),
        NONE("None");

        private final String action;

        ExecutedAction(String action) {
            this.action = action;
        }

        public String getAction(){
            return action;
        }
    }

    /**
     * The available values for status of execution.
     */
    public enum ExecutedStatus
    {
        /**
         * As with ExecutedAction, the label from getStatus differs from the constant name; for
         * example, FAILED gives "Failed".
         */
        FAILED("Failed"),
        COMPLETED("Completed"),
        NOT_AVAILABLE("N/A");

        private final String status;

        ExecutedStatus(String status){
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Returns ID of the issue created. May be {@code null}.
     */
    Long getIssueId();

    void setIssueId(Long issueId);

    @NotNull
    String getFiredBy();

    void setFiredBy(String firedBy);

    @NotNull
    Timestamp getFiredAt();

    void setFiredAt(Timestamp firedAt);

    @NotNull
    Boolean isFiredManually();

    void setFiredManually(Boolean firedBy);

    @StringLength(StringLength.UNLIMITED)
    String getResult();

    void setResult(String result);

    @NotNull
    Long getProjectId();

    void setProjectId(Long projectId);

    @NotNull
    ExecutedAction getExecutedAction();

    void setExecutedAction(ExecutedAction executedAction);

    @NotNull
    ExecutedStatus getExecutedStatus();

    void setExecutedStatus(ExecutedStatus executedStatus);

    // Unlike the project ID, this has no @NotNull, so a row may have no job ID at all.
    Integer getScheduledJobId();

    void setScheduledJobId(Integer scheduledJobId);
}
