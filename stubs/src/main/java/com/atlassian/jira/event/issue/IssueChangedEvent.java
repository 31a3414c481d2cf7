/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Published by the host after an issue has changed (e.g. moved through a transition). */
public class IssueChangedEvent {
    private final Issue issue;
    private final List<ChangeItemBean> changeItems;

    public IssueChangedEvent(Issue issue, Collection<ChangeItemBean> changeItems) {
        this.issue = issue;
        this.changeItems = changeItems == null ? Collections.emptyList() : List.copyOf(changeItems);
    }

    public Issue getIssue() {
        return issue;
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }
}
