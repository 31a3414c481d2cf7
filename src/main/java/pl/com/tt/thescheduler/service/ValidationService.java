/*
 * Declares the checks run on scheduled jobs, their issues and their triggers. Most trigger checks
 * return void and instead write into a TriggerValidationResult and a Trigger.TriggerBuilder
 * supplied by the caller, so both must exist before the call. Job and issue checks return a
 * ScheduledIssueValidationResult. Name checks return a list of strings.
 */
package pl.com.tt.thescheduler.service;

import java.util.List;
import java.util.Map;

import pl.com.tt.thescheduler.beans.CronEditorParamsBean;
import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

public interface ValidationService {
    ScheduledIssueValidationResult validateScheduledJob(ScheduledJob scheduledJob);
    ScheduledIssueValidationResult validateAbstractIssue(AbstractIssue abstractIssue, ScheduledJob scheduledJob);
    List<String> validateScheduledJobNames(List<ScheduledJob> scheduledJobList, String name, Long projectId);
    /**
     * Takes the raw request parameter map and one date string and returns a String.
     */
    String setUpDates(Map<String, String[]> params, String date);
    void validateStartDate(String sdTemp, TriggerValidationResult validationResult, Trigger.TriggerBuilder triggerBuilder);
    void validateEndDate(String edTemp, TriggerValidationResult validationResult, Trigger.TriggerBuilder triggerBuilder);
    /**
     * Takes the request parameter map and the TriggerType, whereas
     * validateTriggersForCronEditorParamsBean below reads the same inputs from a
     * CronEditorParamsBean.
     */
    void validateTriggerTypes(TriggerValidationResult validationResult, Map<String, String[]> params, Trigger.TriggerBuilder builder, TriggerEntity.TriggerType triggerType);
    void validateCustomInitialStatus(ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult);
    /**
     * Takes the project id as an int, while the rest of the service uses Long ids.
     */
    boolean isInitialStatusAvailable(int projectId, String issueType);
    void validateTriggersForCronEditorParamsBean(CronEditorParamsBean params, TriggerValidationResult validationResult, Trigger.TriggerBuilder builder, TriggerEntity.TriggerType triggerType);
}
