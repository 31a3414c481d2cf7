/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    Long getId();

    String getKey();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
