/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    enum Size {
        SMALL
    }
}
