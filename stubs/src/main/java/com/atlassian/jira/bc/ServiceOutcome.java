/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends ServiceResult {
    /** The value, or null when the outcome is not valid. */
    T get();
}
