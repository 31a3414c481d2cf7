/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.renderer.RenderableField;

public interface CustomField extends OrderableField, RenderableField {
    @Override
    String getId();

    CustomFieldType getCustomFieldType();

    /** The field's value on the issue (a Timestamp, an ApplicationUser, a list, ...). */
    Object getValue(Issue issue);

    /** The issue's value in its parameter (string) form. */
    Object getValueFromIssue(Issue issue);
}
