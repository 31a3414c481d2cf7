/* Host stand-in: sub-tasks. A link is stored on the sub-task itself (parent id set through the issue area's IssueManager). */
package host.projects;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.stream.Collectors;

public class HostSubTaskManager implements SubTaskManager {
    private final IssueTypeManager issueTypeManager;

    public HostSubTaskManager(IssueTypeManager issueTypeManager) {
        this.issueTypeManager = issueTypeManager;
    }

    @Override
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser) throws CreateException {
        if (parentIssue == null || subTaskIssue == null) {
            throw new CreateException("Cannot create a sub-task link: the parent or the sub-task issue is missing.");
        }
        if (parentIssue.getId().equals(subTaskIssue.getId())) {
            throw new CreateException("An issue cannot be a sub-task of itself: " + parentIssue.getKey());
        }
        IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
        MutableIssue subTask = issueManager == null ? null : issueManager.getIssueObject(subTaskIssue.getId());
        if (subTask == null) {
            throw new CreateException("No such issue: " + subTaskIssue.getId());
        }
        if (issueManager.getIssueObject(parentIssue.getId()) == null) {
            throw new CreateException("No such issue: " + parentIssue.getId());
        }
        // Jira records the link as an issue link of its system sub-task link type. This stub only
        // sets the sub-task's parent id and saves the issue.
        subTask.setParentId(parentIssue.getId());
        issueManager.updateIssue(remoteUser, subTask, EventDispatchOption.ISSUE_UPDATED, false);
    }

    /** The application property jira.option.allowsubtasks. */
    public boolean isSubTasksEnabled() {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        return properties != null && properties.getOption("jira.option.allowsubtasks");
    }

    public Collection<IssueType> getSubTaskIssueTypeObjects() {
        return issueTypeManager.getIssueTypes().stream().filter(IssueType::isSubTask).collect(Collectors.toList());
    }
}
