/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;

/** Holder value: the security level id as text. */
public class SecurityLevelSystemField extends SystemField {
    public SecurityLevelSystemField() {
        super("security", "Security Level");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        Long level = issue.getSecurityLevelId();
        return level == null ? null : level.toString();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setSecurityLevelId(value == null ? null : toLong(value));
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        // Only checks that the id is a number, unlike Jira, which also checks that the user may
        // set the level.
        return toLong(value) == null ? "Invalid security level." : null;
    }

    private static Long toLong(Object value) {
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
