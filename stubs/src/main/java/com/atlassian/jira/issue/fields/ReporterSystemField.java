/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

/** Holder value: the reporter's user name. */
public class ReporterSystemField extends SystemField {
    public ReporterSystemField() {
        super("reporter", "Reporter");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        ApplicationUser reporter = issue.getReporter();
        return reporter == null ? null : reporter.getName();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setReporter(value == null ? null : AssigneeSystemField.UserFields.byName(value.toString()));
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        return AssigneeSystemField.UserFields.byName(value.toString()) == null ? "User '" + value + "' does not exist." : null;
    }
}
