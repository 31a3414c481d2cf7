/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayoutItem {
    OrderableField getOrderableField();

    boolean isRequired();
}
