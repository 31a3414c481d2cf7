/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira;

import java.util.List;

public final class JiraDataTypes {
    public static final JiraDataType ISSUE = () -> List.of("issue");

    private JiraDataTypes() {
    }
}
