/*
 * Base for handlers that render the creation date with a fixed pattern supplied by the subclass.
 * The formatter is built once in the constructor and reused. Both interpolate paths format an
 * instant in the JVM default zone, and option text is ignored and always valid.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate;

import com.atlassian.jira.issue.MutableIssue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

abstract class AbstractCreatedDateSubstitutionHandler implements SubstitutionHandler {

    private final DateTimeFormatter dateTimeFormatter;

    AbstractCreatedDateSubstitutionHandler(String dateFormat) {
        // The zone is required because an Instant has no calendar fields; without it, letters such
        // as yyyy or MMMM fail at format time.
        this.dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormat).withZone(ZoneId.systemDefault());
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        return dateTimeFormatter.format(fireHistoryVariables.getCreationDate().toInstant());
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        // When the issue has no created timestamp, the current time is formatted instead.
        Instant createdDate = mutableIssue.getCreated() != null ? mutableIssue.getCreated().toInstant() : Instant.now();
        return dateTimeFormatter.format(createdDate);
    }

    @Override
    public boolean isVariableValid(String stringToValidate) {
        return true;
    }
}
