/*
 * Registers createdDate.completeDateTime, which formats the creation date in Jira's COMPLETE
 * date-time style through the injected host formatter.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreatedDateWithCompleteDateJiraStyleSubstitutionHandler extends AbstractCreatedDateWithJiraStyleSubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.completeDateTime";

    @Autowired
    public CreatedDateWithCompleteDateJiraStyleSubstitutionHandler(@ComponentImport DateTimeFormatter dateTimeFormatter) {
        // @ComponentImport takes Jira's shared formatter from the host, and withStyle yields a
        // formatter fixed to COMPLETE, which the base class keeps for every call.
        super(dateTimeFormatter.withStyle(DateTimeStyle.COMPLETE));
    }

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }
}
