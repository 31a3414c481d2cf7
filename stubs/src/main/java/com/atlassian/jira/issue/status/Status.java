/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {
    String getId();

    String getName();

    String getNameTranslation();

    StatusCategory getStatusCategory();
}
