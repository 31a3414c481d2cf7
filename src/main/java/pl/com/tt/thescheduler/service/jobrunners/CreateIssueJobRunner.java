/*
 * Runs each time Jira's scheduler fires a job registered under the plugin's runner key. It reads
 * the JobParameters stored in the job config and loads the scheduled job they name. Each trigger
 * of that job whose id matches the parameters and whose start and end window holds the current
 * time is executed through ScheduledJobExecutionService, with the time given in the trigger's
 * zone. A trigger that TriggerService marks for rescheduling is then unscheduled and scheduled
 * again through JobScheduler. Missing parameters or a missing scheduled job report failure, while
 * a disabled job, or no matching trigger, reports success without running anything.
 */
package pl.com.tt.thescheduler.service.jobrunners;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

/**
 * Class for executing scheduled job runner.
 */
@Component
public class CreateIssueJobRunner implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(CreateIssueJobRunner.class);

    private final JobScheduler jobScheduler;
    private final ScheduledJobService scheduledJobService;
    private final ScheduledJobExecutionService scheduledJobExecutionService;
    private final TriggerService triggerService;

    @Autowired
    public CreateIssueJobRunner(JobScheduler jobScheduler, ScheduledJobService scheduledJobService,
                                ScheduledJobExecutionService scheduledJobExecutionService,
                                TriggerService triggerService) {
        this.jobScheduler = jobScheduler;
        this.scheduledJobService = scheduledJobService;
        this.scheduledJobExecutionService = scheduledJobExecutionService;
        this.triggerService = triggerService;
    }

    /**
     * Function called on scheduled job runner execution.
     *
     * @param jobRunnerRequest request for job runner execution that consists of job parameters.
     * @return job runner execution feedback to Jira job scheduler
     */
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        // The key is the same one JobScheduler stores parameters under, and the value is cast on
        // the assumption that it is a JobParameters.
        JobParameters jobParameters = (JobParameters) jobRunnerRequest.getJobConfig().getParameters()
                .get(JobParameters.JOB_PARAMETERS_KEY);
        if (jobParameters == null) {
            log.error("JobRunner: Cannot find job parameters in job config");
            return JobRunnerResponse.failed("JobRunner: Cannot find job parameters in job config");
        } else {
            ScheduledJob scheduledJob = scheduledJobService.read(jobParameters.getScheduledJobId());
            if (scheduledJob == null) {
                log.error("JobRunner: Cannot find Scheduled Job with ID {}", jobParameters.getScheduledJobId());
                return JobRunnerResponse.failed("Cannot find Scheduled Job with ID " +
                        jobParameters.getScheduledJobId());
            }
            // A disabled job returns success without running; its Jira job stays scheduled, so
            // every later firing checks the flag again.
            if (scheduledJob.getDisabled()) {
                return JobRunnerResponse.success();
            }
            // One timestamp serves both the window check and the execution time, so the two agree.
            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            // Only the trigger this Jira job was created for is considered, out of all triggers of
            // the scheduled job.
            scheduledJob.getTriggers().stream()
                    .filter(trigger -> trigger.getId().equals(jobParameters.getTriggerId()))
                    .filter(trigger -> isTriggerWithinCurrentDate(trigger, currentTimestamp))
                    .forEach(trigger -> {
                        log.debug("JobRunner: Executing Scheduled Job with ID {}", scheduledJob.getId());
                        // The same instant is expressed in the trigger's zone; for example 12:00
                        // UTC becomes 14:00 with a +02:00 offset for a zone two hours ahead.
                        ZonedDateTime executionTime = currentTimestamp.toInstant()
                                .atZone(trigger.getTimeZone().toZoneId());
                        scheduledJobExecutionService.executeAsScheduled(scheduledJob, executionTime, trigger);
                        if (triggerService.isTriggerToBeRescheduled(trigger)) {
                            log.debug("JobRunner: Rescheduling Scheduled Job with ID {}", scheduledJob.getId());
                            // The existing Jira job for this trigger is removed first, and a new
                            // one is then built from the trigger's schedule counted from the
                            // current time.
                            jobScheduler.unscheduleTrigger(trigger);
                            jobScheduler.scheduleTrigger(trigger, scheduledJob);
                        }
                    });
            // Success is reported even when no trigger matched the id or the window.
            return JobRunnerResponse.success();
        }
    }

    private boolean isTriggerWithinCurrentDate(Trigger trigger, Timestamp currentTimestamp) {
        // Both bounds are optional and exclusive: with start 10:00 and end 12:00, a firing at
        // exactly 10:00 is skipped, one at 11:00 runs, and a null bound leaves that side open.
        return (trigger.getStartDate() == null || currentTimestamp.after(trigger.getStartDate()))
                && (trigger.getEndDate() == null || currentTimestamp.before(trigger.getEndDate()));
    }
}
