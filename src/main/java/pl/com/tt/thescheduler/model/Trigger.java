/*
 * Holds a trigger's settings as a plain object with generated getters, setters and toString. It is
 * filled either field by field from a persisted TriggerEntity or through the Lombok builder.
 */
package pl.com.tt.thescheduler.model;

import java.sql.Timestamp;
import java.util.TimeZone;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Getter
@Setter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
public class Trigger {
    private Integer id;
    private TriggerEntity.TriggerType triggerType;
    private String cronExpression;
    private TimeZone timeZone;
    private TriggerEntity.IntervalType intervalType;
    private Integer intervalDivider;
    private Timestamp executionDate;
    private Timestamp startDate;
    private Timestamp endDate;
    private String workflowTriggerIssueTypeId;
    private Boolean executeOnAllSourceStatuses;
    private String sourceStatusId;
    private Boolean executeOnAllTargetStatuses;
    private String targetStatusId;
    private boolean skipScheduledExecutionAfterManual;
    private boolean recentManualExecutionSj;
    public Trigger(@NonNull TriggerEntity entity) {
        this.id = entity.getID();
        this.triggerType = entity.getTriggerType();
        this.cronExpression = entity.getCronExpression() ;
        // An ID that TimeZone does not recognise yields the GMT zone rather than an error.
        this.timeZone = TimeZone.getTimeZone(entity.getTimeZoneId()) ;
        this.intervalType = entity.getIntervalType();
        this.intervalDivider = entity.getIntervalDivider();
        this.executionDate = entity.getExecutionDate();
        this.startDate = entity.getStartDate();
        this.endDate = entity.getEndDate();
        this.workflowTriggerIssueTypeId = entity.getWorkflowTriggerIssueTypeId();
        this.executeOnAllSourceStatuses = entity.isExecuteOnAllSourceStatuses();
        this.sourceStatusId = entity.getSourceStatusId();
        this.executeOnAllTargetStatuses = entity.isExecuteOnAllTargetStatuses() ;
        this.targetStatusId = entity.getTargetStatusId();
        // The entity's skip-next-execution flag fills skipScheduledExecutionAfterManual. A null
        // value becomes false here, so the primitive field is never unboxed from null.
        this.skipScheduledExecutionAfterManual = entity.isSkipNextExecution() != null ? entity.isSkipNextExecution() : false;
        this.recentManualExecutionSj = entity.isRecentManualExecutionSj() != null ? entity.isRecentManualExecutionSj() : false;
    }
}
