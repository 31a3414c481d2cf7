/*
 * Substitutes the fireCount variable with a one-based count: each interpolate method reads a
 * stored count from either the fire history record or the scheduled job and adds one, and any
 * option text is accepted and ignored.
 */
package pl.com.tt.thescheduler.interpolation.substitutions;

import com.atlassian.jira.issue.MutableIssue;

import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Component
public class FireCountSubstitutionHandler implements SubstitutionHandler {

    static final int INCREMENT_BY = 1;
    private static final String VARIABLE_NAME = "fireCount";

    @Override
    public String getVariableKey() {
        return VARIABLE_NAME;
    }

    // The stored count excludes the current fire, so it is incremented
    @Override
    public String interpolateVariables(FireHistoryVariables fireHistoryVariables, String variableOption) {
        return Integer.toString(fireHistoryVariables.getFireCount() + INCREMENT_BY);
    }

    @Override
    public String interpolateVariables(MutableIssue mutableIssue, ScheduledJob scheduledJob, String variableOption) {
        // The job path adds the same offset as the history path, so a job whose stored count is 0
        // yields "1".
        return Integer.toString(scheduledJob.getFireCount() + INCREMENT_BY);
    }

    @Override
    public boolean isVariableValid(String variableOption) {
        return true;
    }
}
