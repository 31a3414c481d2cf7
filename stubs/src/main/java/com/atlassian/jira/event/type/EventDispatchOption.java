/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.event.type;

public enum EventDispatchOption {
    ISSUE_UPDATED
}
