/*
 * Handles createdDate.format, whose option text is itself the DateTimeFormatter pattern.
 * isVariableValid checks that the pattern parses. Both interpolate paths build a fresh formatter
 * from the option on every call and format in the JVM default zone.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate;

import com.atlassian.jira.issue.MutableIssue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Component
public class FormattedCreatedDateSubstitutionHandler implements SubstitutionHandler {

    private static final String VARIABLE_NAME = "createdDate.format";

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        // A pattern that ofPattern rejects throws IllegalArgumentException here, so the option has
        // to pass isVariableValid before it reaches this method.
        return DateTimeFormatter.ofPattern(variableOption)
                .withZone(ZoneId.systemDefault())
                .format(fireHistoryVariables.getCreationDate().toInstant());
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        // Falls back to the current time when the issue has no created timestamp, in the same way
        // as the fixed-pattern handlers.
        Instant createdDate = mutableIssue.getCreated() != null ? mutableIssue.getCreated().toInstant() : Instant.now();

        return DateTimeFormatter.ofPattern(variableOption)
                .withZone(ZoneId.systemDefault())
                .format(createdDate);
    }

    @Override
    public boolean isVariableValid(String variableOption) {
        try {
            // Only the pattern syntax is checked, and no date is formatted. A null option throws
            // NullPointerException, which this catch does not handle.
            DateTimeFormatter.ofPattern(variableOption);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
