/*
 * Holds one upcoming fire time of a trigger, both as a Timestamp and as text, along with the
 * trigger's id, type, expression and formatted date range, for Jackson serialization; Lombok
 * generates the accessors and a builder.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonAutoDetect
public class TriggerFutureFireTimeBean {

    private String fireTimeString;
    private Timestamp fireTime;
    private Integer triggerId;
    private TriggerEntity.TriggerType triggerType;
    private String triggerExpression;
    private String triggerExpressionSummary;
    private String startDateFormatted;
    private String endDateFormatted;
    private boolean cancelledByCalendar;
}
