/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.resolution;

public interface Resolution {
    String getId();

    String getName();
}
