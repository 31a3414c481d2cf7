/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;

import java.util.Map;

public class DescriptionSystemField extends SystemField {
    public DescriptionSystemField() {
        super("description", "Description");
    }

    @Override
    public String getValueFromParams(Map<String, Object> fieldValuesHolder) {
        Object value = fieldValuesHolder.get(getId());
        return value == null ? null : value.toString();
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        return issue.getDescription();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setDescription(value == null ? null : value.toString());
    }
}
