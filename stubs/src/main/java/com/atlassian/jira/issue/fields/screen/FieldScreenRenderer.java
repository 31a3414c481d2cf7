/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;

import java.util.List;

public interface FieldScreenRenderer {
    /** The screen's items, in screen order. */
    List<FieldScreenRenderLayoutItem> getAllScreenRenderItems();

    FieldLayout getFieldLayout();

    /** Null when the field is not on the screen. */
    FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField orderableField);
}
