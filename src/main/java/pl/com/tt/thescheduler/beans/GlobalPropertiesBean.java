/*
 * Groups global limits and flags into one JSON-mapped object; flags with an editable state nest a
 * GlobalBooleanPropertyBean, which stays null until set.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class GlobalPropertiesBean {
    private int maxAmountFutureFireTimes;
    private int maxAmountCreatedIssues;
    private int maxAmountFailedIssues;
    private GlobalBooleanPropertyBean enabledWorkflow;
    private GlobalBooleanPropertyBean hideInaccessibleSI;
    private GlobalBooleanPropertyBean hideScheduledJobInformation;
    private boolean shareSettingsEditable;
}
