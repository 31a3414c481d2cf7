/*
 * Carries the ids of scheduled issues chosen for execution: a JSON-mapped holder around one list
 * of Integer values, with value equality on that list.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SelectedScheduledIssuesBean {
    /**
     * Order and duplicates count in equals, since List.equals compares the lists element by
     * element.
     */
    private List<Integer> scheduledIssueIdsToExecute;

    public List<Integer> getScheduledIssueIdsToExecute() {
        return scheduledIssueIdsToExecute;
    }

    public void setScheduledIssueIdsToExecute(List<Integer> scheduledIssueIdsToExecute) {
        this.scheduledIssueIdsToExecute = scheduledIssueIdsToExecute;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SelectedScheduledIssuesBean)) return false;
        SelectedScheduledIssuesBean other = (SelectedScheduledIssuesBean) o;
        if (!other.canEqual(this)) return false;
        Object this$scheduledIssueIdsToExecute = this.getScheduledIssueIdsToExecute();
        Object other$scheduledIssueIdsToExecute = other.getScheduledIssueIdsToExecute();
        if (this$scheduledIssueIdsToExecute == null ? other$scheduledIssueIdsToExecute != null : !this$scheduledIssueIdsToExecute.equals(other$scheduledIssueIdsToExecute))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof SelectedScheduledIssuesBean;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $scheduledIssueIdsToExecute = this.getScheduledIssueIdsToExecute();
        // An empty list hashes to 1, which gives 1 * 59 + 1 = 60; a null list gives 1 * 59 + 43 =
        // 102.
        result = result * 59 + ($scheduledIssueIdsToExecute == null ? 43 : $scheduledIssueIdsToExecute.hashCode());
        return result;
    }

    public String toString() {
        return "SelectedScheduledIssuesBean(scheduledIssueIdsToExecute=" + this.getScheduledIssueIdsToExecute() + ")";
    }

    /**
     * The annotation names the parameter, so a binder that reads it can build the bean straight
     * from the property; the list is stored without copying.
     */
    @ConstructorProperties("scheduledIssueIdsToExecute")
    public SelectedScheduledIssuesBean(List<Integer> scheduledIssueIdsToExecute) {
        this.scheduledIssueIdsToExecute = scheduledIssueIdsToExecute;
    }

    /**
     * No-argument constructor for setter-based binding.
     */
    public SelectedScheduledIssuesBean() {
    }
}
