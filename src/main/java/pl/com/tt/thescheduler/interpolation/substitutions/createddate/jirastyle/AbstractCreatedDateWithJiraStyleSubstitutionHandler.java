/*
 * Base for handlers that render the creation date through Jira's DateTimeFormatter, which the
 * subclass has already bound to a style. Both paths pass a Date value to that formatter unchanged,
 * and option text is ignored and always accepted.
 */
package pl.com.tt.thescheduler.interpolation.substitutions.createddate.jirastyle;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.MutableIssue;

import java.sql.Timestamp;
import java.time.Instant;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.model.ScheduledJob;

abstract class AbstractCreatedDateWithJiraStyleSubstitutionHandler implements SubstitutionHandler {

    private final DateTimeFormatter dateTimeFormatter;

    AbstractCreatedDateWithJiraStyleSubstitutionHandler(DateTimeFormatter dateTimeFormatter) {
        // The formatter is stored as given; each subclass passes one it has already bound to a
        // DateTimeStyle through withStyle.
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        return dateTimeFormatter.format(fireHistoryVariables.getCreationDate());
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        // A Timestamp taken from the current instant replaces a missing created date, so the
        // formatter is never given null.
        Timestamp createdDate = mutableIssue.getCreated() != null ? mutableIssue.getCreated() : Timestamp.from(Instant.now());
        return dateTimeFormatter.format(createdDate);
    }

    @Override
    public boolean isVariableValid(String stringToValidate) {
        return true;
    }
}
