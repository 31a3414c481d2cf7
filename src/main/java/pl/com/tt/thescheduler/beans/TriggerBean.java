/*
 * Holds the settings of one trigger, keeping raw time zones and timestamps beside separate string
 * forms of them; Lombok generates the accessors, equals, hashCode and toString, and Jackson maps
 * the fields to JSON.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;
import java.util.TimeZone;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class TriggerBean {

    private Integer id;
    private String triggerType;
    private String triggerExpression;
    private String triggerExpressionSummary;
    private String cronExpression;
    
    private TimeZone timeZone;
    private String timeZoneFormatted;

    private String intervalType;
    private Integer intervalDivider;
    private Timestamp executionDate;
    private Timestamp startDate;
    private Timestamp endDate;
    /**
     * Formatted strings are set on their own, so nothing here keeps them in step with the
     * timestamps.
     */
    private String executionDateFormatted;
    private String startDateFormatted;
    private String endDateFormatted;
    private Timestamp nextFireTime;
    private String nextFireTimeFormatted;
    private String workflowTriggerIssueTypeId;
    private Boolean executeOnAllSourceStatuses;
    private String sourceStatusId;
    private Boolean executeOnAllTargetStatuses;
    private String targetStatusId;
    /**
     * Primitive flags default to false, while the Boolean flags above default to null.
     */
    private boolean skipScheduledExecutionAfterManual;
    private boolean recentManualExecutionSj;
   
}
