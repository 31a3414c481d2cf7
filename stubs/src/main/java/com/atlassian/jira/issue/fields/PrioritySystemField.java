/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.priority.Priority;

/** Holder value: the priority id. */
public class PrioritySystemField extends SystemField {
    /**
     * Defaults stay null in this stub, unlike Jira, which fills in the instance's default
     * priority.
     */
    public PrioritySystemField() {
        super("priority", "Priority");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        Priority priority = issue.getPriority();
        return priority == null ? null : priority.getId();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setPriorityId(asString(value));
    }
}
