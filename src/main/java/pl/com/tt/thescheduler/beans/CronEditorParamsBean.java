/*
 * Holds the settings a cron editor sends, with Lombok generating a getter and setter for each
 * field and Jackson auto-detection mapping them to and from JSON.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Getter
@Setter
@JsonAutoDetect
public class CronEditorParamsBean {
    /**
     * Each key can carry several string values.
     */
    private Map<String, String[]> triggerCron;
    private Timestamp startDate;
    private Timestamp endDate;
    private Timestamp executionDate;
    private String triggerType;
    private String intervalType;
    /**
     * Boxed, so it stays null when no value is supplied.
     */
    private Integer intervalDivider;
    private String workflowTriggerIssueTypeId;
    private String sourceStatusId;
    private String targetStatusId;
    /**
     * Primitive flags default to false when absent from the input.
     */
    private boolean executeOnAllSourceStatuses;
    private boolean executeOnAllTargetStatuses;
    private Long projectId;
    private boolean skipScheduledExecutionAfterManual;
}
