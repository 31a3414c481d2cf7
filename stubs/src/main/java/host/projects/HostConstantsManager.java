/* Host stand-in: issue constants (issue types, statuses, priorities), answered from the area's managers. */
package host.projects;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public class HostConstantsManager implements ConstantsManager {
    private final HostIssueTypeManager issueTypeManager;
    private final HostStatusManager statusManager;
    private final HostPriorityManager priorityManager;

    public HostConstantsManager(HostIssueTypeManager issueTypeManager, HostStatusManager statusManager,
                                HostPriorityManager priorityManager) {
        this.issueTypeManager = issueTypeManager;
        this.statusManager = statusManager;
        this.priorityManager = priorityManager;
    }

    @Override
    public IssueType getIssueType(String id) {
        return issueTypeManager.getIssueType(id);
    }

    @Override
    public IssueType getIssueTypeObject(String id) {
        return issueTypeManager.getIssueType(id);
    }

    @Override
    public Collection<Priority> getPriorities() {
        return priorityManager.getPriorities();
    }

    public Collection<IssueType> getAllIssueTypeObjects() {
        return issueTypeManager.getIssueTypes();
    }

    public Status getStatus(String id) {
        return statusManager.getStatus(id);
    }

    public Priority getPriorityObject(String id) {
        return priorityManager.getPriority(id);
    }

    public Priority getDefaultPriorityObject() {
        return priorityManager.getDefaultPriority();
    }
}
