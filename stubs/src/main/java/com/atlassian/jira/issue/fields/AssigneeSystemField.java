/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

/** Holder value: the assignee's user name. */
public class AssigneeSystemField extends SystemField {
    public AssigneeSystemField() {
        super("assignee", "Assignee");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        ApplicationUser assignee = issue.getAssignee();
        return assignee == null ? null : assignee.getName();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setAssignee(value == null ? null : UserFields.byName(value.toString()));
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        return UserFields.byName(value.toString()) == null ? "User '" + value + "' does not exist." : null;
    }

    /** User lookup shared by the user system fields. */
    static final class UserFields {
        private UserFields() {
        }

        static ApplicationUser byName(String name) {
            UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
            return userManager == null ? null : userManager.getUserByName(name.trim());
        }
    }
}
