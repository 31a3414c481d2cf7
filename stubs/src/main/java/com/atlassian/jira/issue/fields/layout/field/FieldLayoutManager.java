/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {
    /** The layout for the issue's project and issue type. */
    FieldLayout getFieldLayout(Issue issue);
}
