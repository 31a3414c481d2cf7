/*
 * Formats the due date through an injected Jira DateTimeFormatter whose style each subclass fixes,
 * so the output follows Jira's own date settings rather than a java.time pattern.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.MutableIssue;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

abstract class AbstractDueDateWithJiraStyleSubstitutionHandler implements SubstitutionHandler {

    private final DateTimeFormatter dateTimeFormatter;

    public AbstractDueDateWithJiraStyleSubstitutionHandler(DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        // Unlike the java.time handlers, there is no fallback to the current time; a missing due
        // date is handed to the Jira formatter as is.
        return dateTimeFormatter.format(fireHistoryVariables.getDueDate());
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        return dateTimeFormatter.format(mutableIssue.getDueDate());
    }

    @Override
    public boolean isVariableValid(String stringToValidate) {
        // Every option passes, since formatting uses only the style.
        return true;
    }
}
