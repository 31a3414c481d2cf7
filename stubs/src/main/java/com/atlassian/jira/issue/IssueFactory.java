/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueFactory {
    /** A new, unsaved issue. */
    MutableIssue getIssue();
}
