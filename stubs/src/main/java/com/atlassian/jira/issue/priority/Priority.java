/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getId();

    String getName();

    String getNameTranslation();

    String getCompleteIconUrl();

    /** Order of the priority in the list (lower first). */
    Long getSequence();
}
