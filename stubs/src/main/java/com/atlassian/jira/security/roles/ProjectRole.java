/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();
}
