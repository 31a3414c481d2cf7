/*
 * Keeps Jira scheduler jobs in step with the plugin's scheduled jobs, one Jira job per trigger
 * under the shared runner key, each carrying JobParameters with the scheduled job and trigger ids.
 * Lookups list every job for the runner key and match on those parameters, so unscheduling by
 * scheduled job, by trigger or all at once needs no stored job ids. Scheduling validates a
 * trigger, builds its parameters, asks TriggerService for a schedule counted from the current time
 * and registers a run-once-per-cluster job. Invalid triggers and triggers without a schedule are
 * skipped. CreateIssueJobRunner calls unscheduleTrigger and then scheduleTrigger to re-arm a
 * trigger.
 */
package pl.com.tt.thescheduler.service.jobrunners;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

/**
 * Function for schedules executed as jira job runner jobs.
 */
@Scanned
@Component
public class JobScheduler {
    private static final Logger log = LoggerFactory.getLogger(JobScheduler.class);
    /**
     * Built from the same string the runner is registered under, so jobs created here reach
     * CreateIssueJobRunner.
     */
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(JobRunnerService.JOB_RUNNER_KEY);
    private final SchedulerService jiraSchedulerService;
    private final ScheduledJobService scheduledJobService;
    private final TriggerService triggerService;
    private final IssueFieldParamService issueFieldParamHelper;

    @Autowired
    public JobScheduler(@ComponentImport SchedulerService jiraSchedulerService, ScheduledJobService scheduledJobService,
                        TriggerService triggerService, IssueFieldParamService issueFieldParamHelper) {
        this.jiraSchedulerService = jiraSchedulerService;
        this.scheduledJobService = scheduledJobService;
        this.triggerService = triggerService;
        this.issueFieldParamHelper = issueFieldParamHelper;
    }

    /**
     * Linear scan over every job under the runner key; jobs without stored parameters are skipped.
     */
    private List<JobDetails> getAllJobDetailsForScheduledJob(Integer scheduledJobId) {
        List<JobDetails> jobDetailsList = jiraSchedulerService.getJobsByJobRunnerKey(JOB_RUNNER_KEY);
        List<JobDetails> jobIdList = new ArrayList<>();
        for (JobDetails jobDetails : jobDetailsList) {
            JobParameters jobParameters = (JobParameters) jobDetails.getParameters().get(JobParameters.JOB_PARAMETERS_KEY);
            if ((jobParameters != null) && (jobParameters.getScheduledJobId().equals(scheduledJobId))) {
                jobIdList.add(jobDetails);
            }
        }
        return jobIdList;
    }

    /**
     * Matches on trigger id alone and returns the first job found, without checking the scheduled
     * job id.
     */
    private Optional<JobDetails> getJobDetailsForTrigger(Trigger trigger) {
        List<JobDetails> jobDetailsList = jiraSchedulerService.getJobsByJobRunnerKey(JOB_RUNNER_KEY);
        for (JobDetails jobDetails : jobDetailsList) {
            JobParameters jobParameters = (JobParameters) jobDetails.getParameters().get(JobParameters.JOB_PARAMETERS_KEY);
            if ((jobParameters != null) && (jobParameters.getTriggerId().equals(trigger.getId()))) {
                return Optional.of(jobDetails);
            }
        }
        return Optional.empty();
    }

    /**
     * Unschedule of Scheduled Job.
     *
     * @param scheduledJobId scheduled job to unschedule
     */
    public void unScheduleJob(Integer scheduledJobId) {
        log.debug("Unscheduling Scheduled Job with ID {}", scheduledJobId);

        List<JobDetails> jobDetailsList = getAllJobDetailsForScheduledJob(scheduledJobId);
        // An empty result is only logged; nothing is unscheduled and no exception is raised.
        if (jobDetailsList.isEmpty()) {
            log.error("Cannot find job details for Scheduled Job with ID {}", scheduledJobId);
        }
        jobDetailsList.forEach(job -> jiraSchedulerService.unscheduleJob(job.getJobId()));
    }

    /**
     * Unschedule a trigger.
     *
     * @param trigger trigger to unschedule
     */
    public void unscheduleTrigger(Trigger trigger) {
        log.debug("Unscheduling trigger with ID {}", trigger.getId());

        Optional<JobDetails> jobDetails = getJobDetailsForTrigger(trigger);
        if (!jobDetails.isPresent()) {
            log.error("Cannot find job details for Trigger with ID {}", trigger.getId());
        }
        jobDetails.ifPresent(triggerJobDetails -> jiraSchedulerService.unscheduleJob(triggerJobDetails.getJobId()));
    }

    /**
     * Unschedule all scheduled jobs.
     */
    public void unScheduleAllJobs() {
        // Removes every job under the runner key, whatever parameters it carries.
        List<JobDetails> allTSPJobs = jiraSchedulerService.getJobsByJobRunnerKey(JOB_RUNNER_KEY);
        for (JobDetails jobDetails : allTSPJobs) {
            jiraSchedulerService.unscheduleJob(jobDetails.getJobId());
        }
    }

    /**
     * Schedule all job runner jobs from database.
     */
    public void scheduleAllJobs() {
        // Each stored job goes through the private overload, disabled ones included, since the
        // runner skips disabled jobs when they fire.
        scheduledJobService.readAll().forEach(this::scheduleJob);
    }

    /**
     * Schedule job runner job.
     *
     * @param scheduledJobId job configuration to schedule
     */
    public void scheduleJob(Integer scheduledJobId) {
        log.debug("Scheduling job {}", scheduledJobId);
        // The public overload reads the job again by id, and a missing job is only logged.
        ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
        if (scheduledJob != null) {
            scheduledJob.getTriggers().forEach(trigger -> scheduleTrigger(trigger, scheduledJob));
        } else {
            log.error("Cannot find Scheduled Job with ID {} while scheduling job", scheduledJobId);
        }
    }

    private void scheduleJob(ScheduledJob scheduledJob) {
        scheduledJob.getTriggers().forEach(trigger -> scheduleTrigger(trigger, scheduledJob));
    }

    /**
     * Package-private so CreateIssueJobRunner, in the same package, can reschedule a trigger.
     */
    void scheduleTrigger(Trigger trigger, ScheduledJob scheduledJob) {
        // The trigger is validated against the scheduled job's project before anything is created.
        if (!triggerService.validateTrigger(trigger, scheduledJob.getProjectId()).isValid()) {
            log.error("Scheduled Job: {} trigger: {} is invalid and not scheduled!",
                    scheduledJob.getId(), trigger.getId());
            return;
        }
        // Lombok's @NonNull makes build throw if either id is null; the dates are copied so the
        // parameters carry the trigger's window.
        JobParameters jobParameters = JobParameters
                .builder()
                .scheduledJobId(scheduledJob.getId())
                .triggerId(trigger.getId())
                .startDate(trigger.getStartDate())
                .endDate(trigger.getEndDate())
                .build();
        scheduleJobInvokedByTrigger(jobParameters, scheduledJob, trigger);
    }

    private void scheduleJobInvokedByTrigger(JobParameters jobParameters, ScheduledJob scheduledJob, Trigger trigger) {
        try {
            Map<String, Serializable> parametersMap = Collections.singletonMap(JobParameters.JOB_PARAMETERS_KEY,
                    jobParameters);
            Timestamp currentTime = new Timestamp(new Date().getTime());
            // The schedule is computed from the current time, and when TriggerService returns none
            // no job is created and nothing is logged.
            Optional<Schedule> schedule = triggerService.getTriggerSchedule(trigger, currentTime);
            if (schedule.isPresent()) {
                // The job id joins project name, scheduled job id and trigger id, so project
                // "Alpha", job 5 and trigger 9 give "Project: Alpha SJ ID: 5 TriggerID: 9";
                // RUN_ONCE_PER_CLUSTER makes a single node run each firing.
                jiraSchedulerService.scheduleJob(
                        JobId.of("Project: " + issueFieldParamHelper
                                .getProjectName(scheduledJob.getProjectId()) +
                                " SJ ID: " + scheduledJob.getId() +
                                " TriggerID: " + trigger.getId()),
                        JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                                .withParameters(parametersMap)
                                .withSchedule(schedule.get()));
            }
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged, and the caller is not told.
            log.error("Cannot initialize the scheduler issue! ", e);
        }
    }
}
