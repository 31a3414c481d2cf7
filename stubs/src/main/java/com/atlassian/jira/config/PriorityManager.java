/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.List;

public interface PriorityManager {
    List<Priority> getPriorities();

    /** Null when no such priority. */
    Priority getPriority(String id);

    /** The priority new issues get when none is chosen; may be null. */
    Priority getDefaultPriority();
}
