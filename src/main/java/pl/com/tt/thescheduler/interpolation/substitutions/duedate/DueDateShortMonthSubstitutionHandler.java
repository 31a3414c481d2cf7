/*
 * Supplies the dueDate.month.numerically variable: pattern M gives the due date's month as a
 * number without padding, so March gives 3 and November gives 11.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate;

import org.springframework.stereotype.Component;

@Component
public class DueDateShortMonthSubstitutionHandler extends AbstractDueDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.month.numerically";
    private static final String VARIABLE_PATTERN = "M";

    public DueDateShortMonthSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
