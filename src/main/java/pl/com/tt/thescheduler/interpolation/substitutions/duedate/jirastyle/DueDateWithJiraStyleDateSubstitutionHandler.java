/*
 * Supplies the dueDate.date variable, formatting the due date with Jira's DATE style through the
 * formatter imported from the host application.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DueDateWithJiraStyleDateSubstitutionHandler extends AbstractDueDateWithJiraStyleSubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.date";

    @Autowired
    public DueDateWithJiraStyleDateSubstitutionHandler(@ComponentImport DateTimeFormatter dateTimeFormatter) {
        // withStyle is applied once here, so every call of the shared parent methods uses the
        // date-only style.
        super(dateTimeFormatter.withStyle(DateTimeStyle.DATE));
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
