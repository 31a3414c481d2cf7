/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager {
    Status getStatus(String id);
}
