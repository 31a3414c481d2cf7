/*
 * Collects the outcome of validating a scheduled issue as fourteen independent Boolean flags, one
 * per checked aspect, plus an ErrorCollection for messages. A validator sets each flag through its
 * setter and may add errors to the collection. isValid then combines every flag with the error
 * collection into one verdict.
 */
package pl.com.tt.thescheduler.core;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ScheduledIssueValidationResult {
    /**
     * Flags are boxed Booleans. Setting any of them to null makes the matching getter return null,
     * and isValid throws NullPointerException when it reaches and unboxes that flag.
     */
    private Boolean projectValid;
    private Boolean scheduledIssueDataValid;
    private Boolean issueTypeValid;
    private Boolean creatorUserValid;
    private Boolean summaryValid;
    private Boolean issueDescriptionValid;
    private Boolean issueSecurityLevelValid;
    private Boolean reporterFieldValid;
    private Boolean dueDateFieldValid;
    private Boolean assigneeFieldValid;
    private Boolean priorityValid;
    private Boolean sprintFieldValid;
    private Boolean subtaskConfigValid;
    private Boolean initialStatusValid;

    /**
     * Starts as an empty SimpleErrorCollection, so a fresh result has no errors; it is replaced
     * only through setErrorCollection.
     */
    private ErrorCollection errorCollection = new SimpleErrorCollection();

    /**
     * Defaulting every flag to false means a check that is never run counts as a failure, and a
     * new result stays invalid until each flag is set to true.
     */
    public ScheduledIssueValidationResult() {
        this.projectValid = false;
        this.scheduledIssueDataValid = false;
        this.issueTypeValid = false;
        this.creatorUserValid = false;
        this.summaryValid = false;
        this.issueDescriptionValid = false;
        this.issueSecurityLevelValid = false;
        this.reporterFieldValid = false;
        this.dueDateFieldValid = false;
        this.assigneeFieldValid = false;
        this.priorityValid = false;
        this.sprintFieldValid = false;
        this.subtaskConfigValid = false;
        this.initialStatusValid = false;
    }

    /**
     * The short-circuit && stops at the first false flag, so the error collection is consulted
     * only when all fourteen flags are true. Example: thirteen flags true and sprintFieldValid
     * false gives false. All flags true but one error added to the collection also gives false.
     * Only all true with no errors gives true. The primitive result is boxed into Boolean on
     * return.
     */
    public Boolean isValid() {
        return projectValid &&
                scheduledIssueDataValid &&
                issueTypeValid &&
                creatorUserValid &&
                summaryValid &&
                issueDescriptionValid &&
                issueSecurityLevelValid &&
                reporterFieldValid &&
                dueDateFieldValid &&
                assigneeFieldValid &&
                priorityValid &&
                sprintFieldValid &&
                subtaskConfigValid &&
                initialStatusValid &&
                !errorCollection.hasAnyErrors();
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

    public Boolean getSummaryValid() {
        return summaryValid;
    }

    public Boolean getIssueDescriptionValid() {
        return issueDescriptionValid;
    }

    public Boolean getIssueSecurityLevelValid () {
        return issueSecurityLevelValid;
    }

    public Boolean getReporterFieldValid() {
        return reporterFieldValid;
    }

    public Boolean getDueDateFieldValid() {
        return dueDateFieldValid;
    }

    public Boolean getAssigneeFieldValid() {
        return assigneeFieldValid;
    }

    public Boolean getPriorityValid() {
        return priorityValid;
    }

    public Boolean getSprintFieldValid() {
        return sprintFieldValid;
    }

    public Boolean getSubtaskConfigValid() {
        return subtaskConfigValid;
    }

    public Boolean getInitialStatusValid() {
        return initialStatusValid;
    }

    /**
     * Returns the held collection itself, so errors a caller adds to it count in later isValid
     * calls.
     */
    public ErrorCollection getErrorCollection() {
        return errorCollection;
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

    public void setSummaryValid(Boolean summaryValid) {
        this.summaryValid = summaryValid;
    }

    public void setIssueDescriptionValid(Boolean issueDescriptionValid) {
        this.issueDescriptionValid = issueDescriptionValid;
    }

    public void setIssueSecurityLevelValid(Boolean issueSecurityLevelValid) {
        this.issueSecurityLevelValid = issueSecurityLevelValid;
    }

    public void setReporterFieldValid(Boolean reporterFieldValid) {
        this.reporterFieldValid = reporterFieldValid;
    }

    public void setDueDateFieldValid(Boolean dueDateFieldValid) {
        this.dueDateFieldValid = dueDateFieldValid;
    }

    public void setAssigneeFieldValid(Boolean assigneeFieldValid) {
        this.assigneeFieldValid = assigneeFieldValid;
    }

    public void setPriorityValid(Boolean priorityValid) {
        this.priorityValid = priorityValid;
    }

    public void setSprintFieldValid(Boolean sprintFieldValid) {
        this.sprintFieldValid = sprintFieldValid;
    }

    public void setSubtaskConfigValid(Boolean subtaskConfigValid) {
        this.subtaskConfigValid = subtaskConfigValid;
    }

    public void setInitialStatusValid(Boolean initialStatusValid) {
        this.initialStatusValid = initialStatusValid;
    }

    /**
     * Replaces the collection wholesale, so errors in the previous one no longer count. Passing
     * null makes isValid throw NullPointerException once every flag is true.
     */
    public void setErrorCollection(ErrorCollection errorCollection) {
        this.errorCollection = errorCollection;
    }
}
