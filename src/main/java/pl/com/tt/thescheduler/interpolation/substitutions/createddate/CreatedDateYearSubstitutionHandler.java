/*
 * Renders createdDate.year with pattern yyyy, the year of era padded to at least four digits, so a
 * year of 987 prints as "0987".
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate;

import org.springframework.stereotype.Component;

@Component
public class CreatedDateYearSubstitutionHandler extends AbstractCreatedDateSubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.year";
    private static final String VARIABLE_PATTERN = "yyyy";

    public CreatedDateYearSubstitutionHandler() {
        super(VARIABLE_PATTERN);
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
