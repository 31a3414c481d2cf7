/*
 * Formats an issue's due date with one fixed java.time pattern supplied by a subclass, in the
 * JVM's default time zone, falling back to the current instant when no due date is set.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.duedate;

import com.atlassian.jira.issue.MutableIssue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

abstract class AbstractDueDateSubstitutionHandler implements SubstitutionHandler {

    private final DateTimeFormatter dateTimeFormatter;

    AbstractDueDateSubstitutionHandler(String dateFormat) {
        // The zone is required: an Instant has no calendar fields, so formatting it by month or
        // year without a zone would throw.
        dateTimeFormatter =  DateTimeFormatter.ofPattern(dateFormat).withZone(ZoneId.systemDefault());
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        Instant dueDate = fireHistoryVariables.getDueDate() != null ? fireHistoryVariables.getDueDate().toInstant() : Instant.now();
        return dateTimeFormatter.format(dueDate);
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        Instant dueDate = mutableIssue.getDueDate() != null ? mutableIssue.getDueDate().toInstant() : Instant.now();
        return dateTimeFormatter.format(dueDate);
    }

    @Override
    public boolean isVariableValid(String stringToValidate) {
        // Any option is accepted because the output depends only on the fixed pattern.
        return true;
    }
}
