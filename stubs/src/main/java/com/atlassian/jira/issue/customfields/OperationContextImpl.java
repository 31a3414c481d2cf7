/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

public class OperationContextImpl implements OperationContext {
    private final IssueOperation issueOperation;
    private final Map<String, Object> fieldValuesHolder;

    public OperationContextImpl(IssueOperation issueOperation, Map<String, Object> fieldValuesHolder) {
        this.issueOperation = issueOperation;
        this.fieldValuesHolder = fieldValuesHolder;
    }

    @Override
    public Map<String, Object> getFieldValuesHolder() {
        return fieldValuesHolder;
    }

    @Override
    public IssueOperation getIssueOperation() {
        return issueOperation;
    }
}
