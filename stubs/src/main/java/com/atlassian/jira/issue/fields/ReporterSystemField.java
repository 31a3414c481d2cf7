/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/** Holder value: the reporter's user name. */
public class ReporterSystemField extends SystemField {
    public ReporterSystemField() {
        super("reporter", "Reporter");
    }

    /** As on the host's create screen, the reporter defaults to the logged-in user. */
    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ApplicationUser user = context == null ? null : context.getLoggedInUser();
        fieldValuesHolder.put(getId(), user == null ? null : user.getName());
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
