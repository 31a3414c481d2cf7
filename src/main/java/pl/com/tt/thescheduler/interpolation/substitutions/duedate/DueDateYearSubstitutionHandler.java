/*
 * Supplies the dueDate.year variable: pattern yyyy gives the due date's year of era, padded with
 * leading zeros to at least four digits.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate;

import org.springframework.stereotype.Component;

@Component
public class DueDateYearSubstitutionHandler extends AbstractDueDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.year";
    private static final String VARIABLE_PATTERN = "yyyy";

    public DueDateYearSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
