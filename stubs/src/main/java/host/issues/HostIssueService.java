/* Host stand-in: the issue service (reading an issue as a user, validating and running a workflow transition). */
package host.issues;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class HostIssueService implements IssueService {
    private final HostIssueManager issueManager;

    public HostIssueService(HostIssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /** Valid when the issue exists and the user may browse its project. */
    @Override
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue issue = issueManager.getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.");
        } else if (!Lookups.hasPermission("BROWSE_PROJECTS", issue, user)) {
            errors.addErrorMessage("You do not have the permission to see the specified issue.");
            issue = null;
        }
        return new Result(errors, issue);
    }

    /** Valid when the issue exists, the action leaves its current status and the user may transition issues of its project. */
    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
                                                         IssueInputParameters issueInputParameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue issue = issueManager.getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.");
        } else if (!Lookups.hasPermission("TRANSITION_ISSUES", issue, user)) {
            errors.addErrorMessage("You do not have permission to transition this issue.");
        } else {
            String error = issueManager.transitionError(issue, actionId);
            if (error != null) {
                errors.addErrorMessage(error);
            }
        }
        // issueInputParameters is never read here, so its field values are neither checked nor
        // passed on to the transition in this stub, unlike Jira, whose validateTransition
        // validates them and applies them when the transition runs.
        return new Validation(errors, issue, actionId, user);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult) {
        if (!(transitionResult instanceof Validation) || !transitionResult.isValid()) {
            throw new IllegalArgumentException("You can not transition with a null or invalid validation result.");
        }
        Validation validation = (Validation) transitionResult;
        ErrorCollection errors = new SimpleErrorCollection();
        try {
            return new Result(errors, issueManager.transition(validation.getIssue(), validation.getActionId(), user));
        } catch (IllegalArgumentException e) {
            errors.addErrorMessage(e.getMessage());
            return new Result(errors, validation.getIssue());
        }
    }

    public static class Result extends ServiceResultImpl implements IssueResult {
        private final MutableIssue issue;

        Result(ErrorCollection errors, MutableIssue issue) {
            super(errors);
            this.issue = issue;
        }

        @Override
        public MutableIssue getIssue() {
            return issue;
        }
    }

    public static class Validation extends ServiceResultImpl implements TransitionValidationResult {
        private final MutableIssue issue;
        private final int actionId;
        private final ApplicationUser user;

        Validation(ErrorCollection errors, MutableIssue issue, int actionId, ApplicationUser user) {
            super(errors);
            this.issue = issue;
            this.actionId = actionId;
            this.user = user;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public int getActionId() {
            return actionId;
        }

        public ApplicationUser getUser() {
            return user;
        }
    }
}
