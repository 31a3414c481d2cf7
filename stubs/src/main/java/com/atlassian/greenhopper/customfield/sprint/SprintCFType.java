/*
 * Stand-in for the agile add-on's API (host stand-in): the sprint custom field type. The plug-in
 * recognises the type by this class name and calls getValueFromIssue by reflection.
 */
package com.atlassian.greenhopper.customfield.sprint;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SprintCFType implements CustomFieldType {
    public static final String KEY = "com.atlassian.greenhopper.plugin.jira-greenhopper-plugin:gh-sprint";

    @Override
    public String getKey() {
        return KEY;
    }

    /** The sprints the issue is in (the field's value on the issue), or null when it is in none. */
    public Collection<Sprint> getValueFromIssue(CustomField field, Issue issue) {
        Object value = issue == null ? null : issue.getCustomFieldValue(field);
        if (!(value instanceof Collection)) {
            return null;
        }
        List<Sprint> sprints = new ArrayList<>();
        for (Object element : (Collection<?>) value) {
            if (element instanceof Sprint) {
                sprints.add((Sprint) element);
            }
        }
        return sprints.isEmpty() ? null : sprints;
    }
}
