/*
 * Carries the outcome of checking one scheduled issue to and from JSON: the checked
 * ScheduledIssueBean, an overall valid flag, six per-aspect flags, a map of errors keyed by string
 * and a list of error messages. Jackson's @JsonAutoDetect finds the getter and setter pairs, so
 * every field is read and written through them. The flags are Boolean objects, so each can be
 * true, false or null. Null is kept as a distinct third state by equals, hashCode and toString.
 * Value equality covers all ten fields.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class ScheduledIssueValidationResultBean {
    /**
     * The issue that was checked; it is compared with its own equals and printed with its own
     * toString.
     */
    private ScheduledIssueBean scheduledIssue;
    /**
     * Overall verdict; nothing in this class derives it from the six flags below, so callers must
     * keep it consistent with them.
     */
    private Boolean valid;

    private Boolean projectValid;
    private Boolean scheduledIssueDataValid;
    private Boolean issueTypeValid;
    private Boolean creatorUserValid;
    private Boolean subtaskConfigValid;
    private Boolean initialStatusValid;

    /**
     * Errors keyed by string; Map.equals compares entries regardless of iteration order.
     */
    private Map<String, String> errors;
    /**
     * Messages in order; List.equals makes order and duplicates count, so [a, b] and [b, a] are
     * unequal.
     */
    private List<String> errorMessages;

    public ScheduledIssueBean getScheduledIssue() {
        return scheduledIssue;
    }

    public Boolean getValid() {
        return valid;
    }

    public Boolean getProjectValid() {
        return projectValid;
    }

    public Boolean getScheduledIssueDataValid() {
        return scheduledIssueDataValid;
    }

    public Boolean getIssueTypeValid() {
        return issueTypeValid;
    }

    public Boolean getCreatorUserValid() {
        return creatorUserValid;
    }

    public Boolean getSubtaskConfigValid() {
        return subtaskConfigValid;
    }

    public Boolean getInitialStatusValid() {
        return initialStatusValid;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }


    public void setScheduledIssue(ScheduledIssueBean scheduledIssue) {
        this.scheduledIssue = scheduledIssue;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setProjectValid(Boolean projectValid) {
        this.projectValid = projectValid;
    }

    public void setScheduledIssueDataValid(Boolean scheduledIssueDataValid) {
        this.scheduledIssueDataValid = scheduledIssueDataValid;
    }

    public void setIssueTypeValid(Boolean issueTypeValid) {
        this.issueTypeValid = issueTypeValid;
    }

    public void setCreatorUserValid(Boolean creatorUserValid) {
        this.creatorUserValid = creatorUserValid;
    }

    public void setSubtaskConfigValid(Boolean subtaskConfigValid) {
        this.subtaskConfigValid = subtaskConfigValid;
    }

    public void setInitialStatusValid(Boolean initialStatusValid) {
        this.initialStatusValid = initialStatusValid;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show up here and in
     * equals and hashCode.
     */
    public void setErrors(Map<String, String> errors) {
        this.errors = errors;
    }

    /**
     * The list is kept by reference in the same way as the errors map.
     */
    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * Compares the fields null-safely in declaration order and returns false at the first
     * mismatch; two nulls count as equal, and a null never equals a set value.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ScheduledIssueValidationResultBean)) return false;
        ScheduledIssueValidationResultBean other = (ScheduledIssueValidationResultBean) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // cannot equal a plain instance from either side, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        Object this$scheduledIssue = this.getScheduledIssue();
        Object other$scheduledIssue = other.getScheduledIssue();
        if (this$scheduledIssue == null ? other$scheduledIssue != null : !this$scheduledIssue.equals(other$scheduledIssue)) return false;
        Object this$valid = this.getValid();
        Object other$valid = other.getValid();
        if (this$valid == null ? other$valid != null : !this$valid.equals(other$valid)) return false;
        Object this$projectValid = this.getProjectValid();
        Object other$projectValid = other.getProjectValid();
        if (this$projectValid == null ? other$projectValid != null : !this$projectValid.equals(other$projectValid))
            return false;
        Object this$scheduledIssueDataValid = this.getScheduledIssueDataValid();
        Object other$scheduledIssueDataValid = other.getScheduledIssueDataValid();
        if (this$scheduledIssueDataValid == null ? other$scheduledIssueDataValid != null : !this$scheduledIssueDataValid.equals(other$scheduledIssueDataValid))
            return false;
        Object this$issueTypeValid = this.getIssueTypeValid();
        Object other$issueTypeValid = other.getIssueTypeValid();
        if (this$issueTypeValid == null ? other$issueTypeValid != null : !this$issueTypeValid.equals(other$issueTypeValid))
            return false;
        Object this$creatorUserValid = this.getCreatorUserValid();
        Object other$creatorUserValid = other.getCreatorUserValid();
        if (this$creatorUserValid == null ? other$creatorUserValid != null : !this$creatorUserValid.equals(other$creatorUserValid))
            return false;
        Object this$subtaskConfigValid = this.getSubtaskConfigValid();
        Object other$subtaskConfigValid = other.getSubtaskConfigValid();
        if (this$subtaskConfigValid == null ? other$subtaskConfigValid != null : !this$subtaskConfigValid.equals(other$subtaskConfigValid))
            return false;
        Object this$initialStatusValid = this.getInitialStatusValid();
        Object other$initialStatusValid = other.getInitialStatusValid();
        if (this$initialStatusValid == null ? other$initialStatusValid != null : !this$initialStatusValid.equals(other$initialStatusValid))
            return false;
        Object this$errors = this.getErrors();
        Object other$errors = other.getErrors();
        if (this$errors == null ? other$errors != null : !this$errors.equals(other$errors)) return false;
        Object this$errorMessages = this.getErrorMessages();
        Object other$errorMessages = other.getErrorMessages();
        if (this$errorMessages == null ? other$errorMessages != null : !this$errorMessages.equals(other$errorMessages))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type, which makes
     * equals fail in both directions against the base class.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ScheduledIssueValidationResultBean;
    }

    /**
     * Folds each field in the same order as equals as result = result * 59 + field hash, using 43
     * for null. With every field null, the first step gives 1 * 59 + 43 = 102 and the second gives
     * 102 * 59 + 43 = 6061. Int overflow wraps as Java defines it, so the value stays
     * deterministic.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $scheduledIssue = this.getScheduledIssue();
        result = result * 59 + ($scheduledIssue == null ? 43 : $scheduledIssue.hashCode());
        Object $valid = this.getValid();
        // Boolean.hashCode is 1231 for true and 1237 for false, so true, false and null (43) each
        // add a different term.
        result = result * 59 + ($valid == null ? 43 : $valid.hashCode());
        Object $projectValid = this.getProjectValid();
        result = result * 59 + ($projectValid == null ? 43 : $projectValid.hashCode());
        Object $scheduledIssueDataValid = this.getScheduledIssueDataValid();
        result = result * 59 + ($scheduledIssueDataValid == null ? 43 : $scheduledIssueDataValid.hashCode());
        Object $issueTypeValid = this.getIssueTypeValid();
        result = result * 59 + ($issueTypeValid == null ? 43 : $issueTypeValid.hashCode());
        Object $creatorUserValid = this.getCreatorUserValid();
        result = result * 59 + ($creatorUserValid == null ? 43 : $creatorUserValid.hashCode());
        Object $subtaskConfigValid = this.getSubtaskConfigValid();
        result = result * 59 + ($subtaskConfigValid == null ? 43 : $subtaskConfigValid.hashCode());
        Object $initialStatusValid = this.getInitialStatusValid();
        result = result * 59 + ($initialStatusValid == null ? 43 : $initialStatusValid.hashCode());
        Object $errors = this.getErrors();
        result = result * 59 + ($errors == null ? 43 : $errors.hashCode());
        Object $errorMessages = this.getErrorMessages();
        result = result * 59 + ($errorMessages == null ? 43 : $errorMessages.hashCode());
        return result;
    }

    /**
     * Concatenates every field through its getter; null prints as "null", and the nested issue,
     * map and list use their own toString.
     */
    public String toString() {
        return "ScheduledIssueValidationResultBean(scheduledIssue=" + this.getScheduledIssue() + ", valid=" + this.getValid() + ", projectValid=" + this.getProjectValid() + ", scheduledIssueDataValid=" + this.getScheduledIssueDataValid() + ", issueTypeValid=" + this.getIssueTypeValid() + ", creatorUserValid=" + this.getCreatorUserValid() + ", subtaskConfigValid=" + this.getSubtaskConfigValid() + ", initialStatusValid=" + this.getInitialStatusValid() + ", errors=" + this.getErrors() + ", errorMessages=" + this.getErrorMessages() + ")";
    }
}
