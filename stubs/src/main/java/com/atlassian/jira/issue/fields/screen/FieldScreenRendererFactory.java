/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenRendererFactory {
    /** The screen shown for the operation on the issue (by its project and issue type). */
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);
}
