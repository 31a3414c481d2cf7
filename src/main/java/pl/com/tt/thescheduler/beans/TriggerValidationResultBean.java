/*
 * Carries the outcome of checking a trigger: an overall flag, a flag for each checked part, and
 * the errors both as a map and as a list of messages.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import lombok.Data;

@Data
@JsonAutoDetect
public class TriggerValidationResultBean {

    private TriggerBean trigger;
    /**
     * These boxed Boolean flags start as null until set, unlike the primitive flags below, which
     * start as false.
     */
    private Boolean valid;
    private Boolean cronExpressionValid;
    private Boolean executionDateValid;
    private Boolean startDateValid;
    private Boolean endDateValid;
    private boolean intervalTypeValid;
    private boolean intervalDividerValid;
    private boolean projectValid;
    private boolean issueTypeValid;
    private boolean sourceStatusValid;
    private boolean targetStatusValid;
    private Map<String, String> errors;
    private List<String> errorMessages;
}
