package pl.com.tt.thescheduler.core;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import lombok.Data;

/**
 * Trigger validation result dto
 * Contains fields which provides information about each trigger field's validation result
 */
@Data
public class TriggerValidationResult {
    /**
     * Every flag starts true, so a check that never runs counts as passed; validators only need to
     * clear the flags that fail.
     */
    private boolean cronExpressionValid = true;
    private boolean executionDateValid = true;
    private boolean startDateValid = true;
    private boolean endDateValid = true;
    private boolean intervalTypeValid = true;
    private boolean intervalDividerValid = true;
    private boolean projectValid = true;
    private boolean issueTypeValid = true;
    private boolean sourceStatusValid = true;
    private boolean targetStatusValid = true;
    private ErrorCollection errorCollection = new SimpleErrorCollection();

    /**
     * Get fields validation result and return trigger valid result check
     *
     * @return true if all fields are valid, otherwise false
     */
    public Boolean isValid() {
        // Both per-field flags and the error collection must agree: one false flag or any
        // collected error makes the whole trigger invalid.
        return cronExpressionValid
                && executionDateValid
                && startDateValid
                && endDateValid
                && intervalTypeValid
                && intervalDividerValid
                && projectValid
                && issueTypeValid
                && sourceStatusValid
                && targetStatusValid
                && !errorCollection.hasAnyErrors();
    }
}
