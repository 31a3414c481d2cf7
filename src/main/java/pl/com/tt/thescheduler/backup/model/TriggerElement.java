/*
 * Describes one trigger of a scheduled issue. Lombok's @Data generates accessors, equals, hashCode
 * and toString for every field. JAXB maps the fields directly, so the accessors play no part in
 * reading or writing XML.
 */
package pl.com.tt.thescheduler.backup.model;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlRootElement(name = "TriggerElement")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "triggerType",
    "cronExpression",
    "timeZoneId",
    "intervalType",
    "intervalDivider",
    "executionDate",
    "startDate",
    "endDate",
    "workflowTriggerIssueTypeId",
    "executeOnAllSourceStatuses",
    "sourceStatusId",
    "executeOnAllTargetStatuses",
    "targetStatusId",
    "skipScheduledExecutionAfterManual"
})
@Data
public class TriggerElement {

    // Boxed and String fields stay null when their element is absent, which keeps a missing value
    // apart from false or 0.
    protected String triggerType;
    protected String cronExpression;
    protected String timeZoneId;
    protected String intervalType;
    protected Integer intervalDivider;
    // The three Long dates are numbers whose unit is not fixed by this class.
    protected Long executionDate;
    protected Long startDate;
    protected Long endDate;
    protected String workflowTriggerIssueTypeId;
    protected Boolean executeOnAllSourceStatuses;
    protected String sourceStatusId;
    protected Boolean executeOnAllTargetStatuses;
    protected String targetStatusId;
    protected Boolean skipScheduledExecutionAfterManual;

    // Because this method is declared explicitly, Lombok does not generate its own getter for
    // timeZoneId. Callers get Optional.empty() when the zone is missing, while XML output still
    // reads the raw field.
    public Optional<String> getTimeZoneId() {
        return Optional.ofNullable(timeZoneId);
    }
}
