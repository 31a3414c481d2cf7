/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueService {
    /** Not valid when the issue does not exist or the user may not see it. */
    IssueResult getIssue(ApplicationUser user, Long issueId);

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
                                                  IssueInputParameters issueInputParameters);

    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    interface IssueResult extends ServiceResult {
        MutableIssue getIssue();
    }

    interface TransitionValidationResult extends ServiceResult {
    }
}
