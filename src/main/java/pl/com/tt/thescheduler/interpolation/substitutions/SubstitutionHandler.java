/*
 * Contract for one variable: a key the provider maps it by, an option check, and two sources for
 * the replacement text, either fire history or an issue with its scheduled job.
 */
package pl.com.tt.thescheduler.interpolation.substitutions;

import com.atlassian.jira.issue.MutableIssue;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.model.ScheduledJob;

public interface SubstitutionHandler {
    String getVariableKey();

    String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption);

    String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption);

    boolean isVariableValid(String stringToValidate);
}
