/*
 * Renders createdDate.month as the full month name with pattern MMMM, in the default locale, so a
 * March creation date gives "March" under English.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate;

import org.springframework.stereotype.Component;

@Component
public class CreatedDateMonthSubstitutionHandler extends AbstractCreatedDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.month";
    private static final String VARIABLE_PATTERN = "MMMM";

    public CreatedDateMonthSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
