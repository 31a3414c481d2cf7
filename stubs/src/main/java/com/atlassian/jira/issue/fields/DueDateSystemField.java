/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** Holder value: the date as text, in the host's date-picker format or ISO (yyyy-MM-dd). */
public class DueDateSystemField extends SystemField {
    public DueDateSystemField() {
        super("duedate", "Due Date");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        Timestamp dueDate = issue.getDueDate();
        return dueDate == null ? null : dueDate.toLocalDateTime().toLocalDate().toString();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        if (value == null) {
            issue.setDueDate(null);
            return;
        }
        Timestamp dueDate = parse(value.toString().trim());
        if (dueDate != null) {
            issue.setDueDate(dueDate);
        }
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        return parse(value.toString().trim()) == null ? "You did not enter a valid date." : null;
    }

    static Timestamp parse(String text) {
        DateFieldFormat dateFieldFormat = ComponentAccessor.getComponent(DateFieldFormat.class);
        if (dateFieldFormat != null) {
            try {
                if (dateFieldFormat.isParseable(text)) {
                    Date date = dateFieldFormat.parseDatePicker(text);
                    if (date != null) {
                        return new Timestamp(date.getTime());
                    }
                }
            } catch (Exception e) {
                // fall through to ISO
            }
        }
        try {
            return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
