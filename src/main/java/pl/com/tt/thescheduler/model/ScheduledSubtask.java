/*
 * Scheduled-issue model for a subtask, adding the id of its parent issue to the state kept by
 * AbstractScheduledIssue. Each constructor passes the shared fields to the superclass and then
 * sets parentIssueId. It takes that value from the arguments or from the Builder, or leaves it
 * null when copying without one.
 */
package pl.com.tt.thescheduler.model;

import com.atlassian.jira.issue.status.Status;

import java.util.List;
import java.util.Map;

import pl.com.tt.thescheduler.model.ao.IssuesInterface;

public class ScheduledSubtask extends AbstractScheduledIssue {

    private Long parentIssueId;

    public ScheduledSubtask(Integer id, Long issueTypeId, Map<String, Field> fields, Map<String, List<Param>> params,
                            Boolean increasePriority, Boolean createWhenResolution, Boolean createWhenPriorityHasMaxValue,
                            IssuesInterface.CreateLinkedType createLinked,
                            Long issueLinkTypeId, Long lastRealIssueId, Long parentIssueId, Status initialIssueStatus) {
        super(id, issueTypeId, fields, params, increasePriority, createWhenResolution, createWhenPriorityHasMaxValue,
                createLinked, issueLinkTypeId, lastRealIssueId, initialIssueStatus);
        this.parentIssueId = parentIssueId;
    }

    public ScheduledSubtask(Builder builder) {
        super(builder);
        this.parentIssueId = builder.parentIssueId;
    }

    /**
     * Copies only superclass state, so parentIssueId stays null until it is set; the two-argument
     * form below sets it in the same step.
     */
    public ScheduledSubtask(AbstractScheduledIssue scheduledIssue) {
        super(scheduledIssue);
    }

    public ScheduledSubtask(AbstractScheduledIssue scheduledIssue, Long parentIssueId) {
        super(scheduledIssue);
        this.parentIssueId = parentIssueId;
    }

    public Long getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(Long parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    public static class Builder extends AbstractScheduledIssue.Builder {
        /**
         * Read by the ScheduledSubtask(Builder) constructor, so it must be set before build is
         * called; left unset, it yields a null parent id.
         */
        private Long parentIssueId;

        public void setParentIssueId(Long parentIssueId) {
            this.parentIssueId = parentIssueId;
        }

        public ScheduledSubtask build() {
            return new ScheduledSubtask(this);
        }
    }
}
