/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    String getNameTranslation();

    String getIconUrl();

    /** The icon URL with the base URL in front. */
    String getCompleteIconUrl();

    boolean isSubTask();
}
