/*
 * Concrete scheduled-issue model that adds no state or behavior to AbstractScheduledIssue, giving
 * a plain-issue counterpart to ScheduledSubtask. Instances come from the full-argument
 * constructor, from Builder.build, or by copying any AbstractScheduledIssue, and each of these
 * hands its input straight to the matching superclass constructor.
 */
package pl.com.tt.thescheduler.model;

import com.atlassian.jira.issue.status.Status;

import java.util.List;
import java.util.Map;

import pl.com.tt.thescheduler.model.ao.IssuesInterface;

public class ScheduledIssue extends AbstractScheduledIssue {

    public ScheduledIssue(Integer id, Long issueTypeId, Map<String, Field> fields, Map<String, List<Param>> params,
                          Boolean increasePriority, Boolean createWhenResolution, Boolean createWhenPriorityHasMaxValue,
                          IssuesInterface.CreateLinkedType createLinked,
                          Long issueLinkTypeId, Long lastRealIssueId, Status initialIssueStatus) {
        super(id, issueTypeId, fields, params, increasePriority, createWhenResolution, createWhenPriorityHasMaxValue,
                createLinked, issueLinkTypeId, lastRealIssueId, initialIssueStatus);
    }

    public ScheduledIssue(Builder builder) {
        super(builder);
    }

    /**
     * Accepts any subclass, so a ScheduledSubtask can be turned into a ScheduledIssue; the result
     * has no parent issue id field to keep.
     */
    public ScheduledIssue(AbstractScheduledIssue scheduledIssue) {
        super(scheduledIssue);
    }

    public static class Builder extends AbstractScheduledIssue.Builder {
        public ScheduledIssue build() {
            return new ScheduledIssue(this);
        }
    }
}
