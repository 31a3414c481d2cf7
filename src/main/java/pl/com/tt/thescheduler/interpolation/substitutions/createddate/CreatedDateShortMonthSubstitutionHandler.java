/*
 * Renders createdDate.month.numerically with pattern M, the month number without padding, so March
 * yields "3" and December yields "12".
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate;

import org.springframework.stereotype.Component;

@Component
public class CreatedDateShortMonthSubstitutionHandler extends AbstractCreatedDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.month.numerically";
    private static final String VARIABLE_PATTERN = "M";

    public CreatedDateShortMonthSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
