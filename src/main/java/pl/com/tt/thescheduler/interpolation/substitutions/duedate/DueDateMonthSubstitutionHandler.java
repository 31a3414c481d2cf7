/*
 * Supplies the dueDate.month variable: pattern MMMM gives the full month name of the due date,
 * such as March, in the JVM's default locale.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate;

import org.springframework.stereotype.Component;

@Component
public class DueDateMonthSubstitutionHandler extends AbstractDueDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.month";
    private static final String VARIABLE_PATTERN = "MMMM";

    public DueDateMonthSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
