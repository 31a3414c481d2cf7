/*
 * Registers createdDate.date, which formats the creation date in Jira's DATE style through the
 * injected host formatter.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreatedDateWithJiraStyleDateSubstitutionHandler extends AbstractCreatedDateWithJiraStyleSubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.date";

    @Autowired
    public CreatedDateWithJiraStyleDateSubstitutionHandler(@ComponentImport DateTimeFormatter dateTimeFormatter) {
        // Built the same way as the complete-date handler except for DateTimeStyle.DATE, so the
        // variable key and the style are the two values that pair up.
        super(dateTimeFormatter.withStyle(DateTimeStyle.DATE));
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
