/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;

import java.util.Map;

public class SummarySystemField extends SystemField {
    public SummarySystemField() {
        super("summary", "Summary");
    }

    @Override
    public String getValueFromParams(Map<String, Object> fieldValuesHolder) {
        Object value = fieldValuesHolder.get(getId());
        return value == null ? null : value.toString();
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        return issue.getSummary();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setSummary(value == null ? null : value.toString());
    }

    /**
     * A blank summary passes here unless the layout marks it required, whereas the host always
     * rejects one.
     */
    @Override
    protected String checkValue(Object value, Issue issue) {
        return value.toString().length() > 255 ? "Summary must be less than 255 characters." : null;
    }
}
