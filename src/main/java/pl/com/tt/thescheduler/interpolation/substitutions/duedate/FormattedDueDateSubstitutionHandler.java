/*
 * Supplies the dueDate.format variable, where the variable's option is itself a java.time pattern.
 * The pattern is applied to the due date, or to the current instant when none is set, in the JVM's
 * default time zone. isVariableValid lets callers reject a bad pattern before it is used for
 * formatting.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate;

import com.atlassian.jira.issue.MutableIssue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Component
public class FormattedDueDateSubstitutionHandler implements SubstitutionHandler {

    private static final String VARIABLE_NAME = "dueDate.format";

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        Instant dueDate = fireHistoryVariables.getDueDate() != null ? fireHistoryVariables.getDueDate().toInstant() : Instant.now();
        // A new formatter is built from the option on each call; for example dd.MM.yyyy gives day,
        // month and year joined by dots.
        return DateTimeFormatter.ofPattern(variableOption).withZone(ZoneId.systemDefault()).format(dueDate);
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        Instant dueDate = mutableIssue.getDueDate() != null ? mutableIssue.getDueDate().toInstant() : Instant.now();
        return DateTimeFormatter.ofPattern(variableOption).withZone(ZoneId.systemDefault()).format(dueDate);
    }

    @Override
    public boolean isVariableValid(String variableOption) {
        try {
            // Only the parsing of the pattern is checked; a null option throws
            // NullPointerException, which this catch does not handle.
            DateTimeFormatter.ofPattern(variableOption);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
