/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public interface FieldScreenRenderLayoutItem {
    OrderableField getOrderableField();

    FieldLayoutItem getFieldLayoutItem();

    boolean isRequired();
}
