/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

import java.util.List;

public interface FieldLayout {
    List<FieldLayoutItem> getFieldLayoutItems();

    /** Null when the field is not in the layout. */
    FieldLayoutItem getFieldLayoutItem(String fieldId);

    FieldLayoutItem getFieldLayoutItem(OrderableField orderableField);
}
