/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.operation;

public final class IssueOperations {
    public static final IssueOperation CREATE_ISSUE_OPERATION = new Named("admin.issue.operations.create");
    public static final IssueOperation EDIT_ISSUE_OPERATION = new Named("admin.issue.operations.edit");
    public static final IssueOperation VIEW_ISSUE_OPERATION = new Named("admin.issue.operations.view");

    private IssueOperations() {
    }

    private static final class Named implements IssueOperation {
        private final String nameKey;

        Named(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String getNameKey() {
            return nameKey;
        }

        @Override
        public String toString() {
            return nameKey;
        }
    }
}
