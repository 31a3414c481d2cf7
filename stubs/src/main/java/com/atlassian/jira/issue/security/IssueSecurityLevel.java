/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevel {
    Long getId();

    String getName();
}
