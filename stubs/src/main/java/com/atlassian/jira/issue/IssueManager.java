/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface IssueManager {
    /** Null when no such issue. */
    MutableIssue getIssueObject(Long id);

    /** By key; null when no such issue. */
    MutableIssue getIssueObject(String key);

    long getIssueCount();

    long getIssueCountForProject(Long projectId);

    /** The ids among the given ones that name no existing issue. */
    Set<Long> getIdsOfMissingIssues(Set<Long> ids);

    Issue createIssueObject(ApplicationUser user, MutableIssue issue) throws CreateException;

    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
}
