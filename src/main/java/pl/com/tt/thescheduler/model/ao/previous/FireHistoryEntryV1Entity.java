/*
 * Maps rows of FIRE_HISTORY_ENTRY to one run of an old-format scheduled issue. A run records who
 * fired it and when, both required, plus an optional created issue ID and a result text. Each row
 * points at its ScheduledIssueV1Entity through SCHEDULED_ISSUE_ID, and getFireHistoryEntries on
 * that entity lists them.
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
@Preload({"ISSUE_ID", "FIRED_BY", "FIRED_AT", "RESULT", "SCHEDULED_ISSUE_ID"})
@Table("FIRE_HISTORY_ENTRY")
public interface FireHistoryEntryV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String ISSUE_ID_COLUMN = "ISSUE_ID";
    String FIRED_BY_COLUMN = "FIRED_BY";
    String FIRED_AT_COLUMN = "FIRED_AT";
    String RESULT_COLUMN = "RESULT";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";

    Long getIssueId();

    void setIssueId(Long issueId);

    @NotNull
    String getFiredBy();

    void setFiredBy(String firedBy);

    @NotNull
    Timestamp getFiredAt();

    void setFiredAt(Timestamp firedAt);

    // UNLIMITED lifts the default string length cap, so long result text is kept whole.
    @StringLength(StringLength.UNLIMITED)
    String getResult();

    void setResult(String result);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssueV1Entity);
}
