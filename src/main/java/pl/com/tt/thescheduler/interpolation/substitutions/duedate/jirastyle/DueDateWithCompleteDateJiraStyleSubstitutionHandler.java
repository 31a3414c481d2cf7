/*
 * Supplies the dueDate.completeDateTime variable by giving the parent the host Jira
 * DateTimeFormatter switched to COMPLETE style. @ComponentImport marks the formatter as a
 * component imported from the host Jira application rather than one defined by this plugin.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DueDateWithCompleteDateJiraStyleSubstitutionHandler extends AbstractDueDateWithJiraStyleSubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.completeDateTime";

    @Autowired
    public DueDateWithCompleteDateJiraStyleSubstitutionHandler(@ComponentImport DateTimeFormatter dateTimeFormatter) {
        super(dateTimeFormatter.withStyle(DateTimeStyle.COMPLETE));
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
