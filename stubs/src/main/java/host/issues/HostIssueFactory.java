/* Host stand-in: hands out new, unsaved issues. */
package host.issues;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;

public class HostIssueFactory implements IssueFactory {
    private final HostIssueManager issueManager;

    public HostIssueFactory(HostIssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public MutableIssue getIssue() {
        return new IssueImpl(issueManager);
    }
}
