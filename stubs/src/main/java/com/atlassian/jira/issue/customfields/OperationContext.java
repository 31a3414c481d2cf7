/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

public interface OperationContext {
    Map<String, Object> getFieldValuesHolder();

    IssueOperation getIssueOperation();
}
