/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
    /** e.g. "blue-gray", "yellow", "green". */
    String getColorName();
}
