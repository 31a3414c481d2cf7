/*
 * Cleans up scheduled jobs when a Jira project is deleted. For each job stored for that project,
 * it first unschedules it in JobScheduler and then deletes its record through ScheduledJobService.
 */
package pl.com.tt.thescheduler.core.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.ProjectDeletedEvent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

@Component
public class TheSchedulerProjectListener {

    private ScheduledJobService scheduledJobService;
    private final JobScheduler jobScheduler;

    @Autowired
    TheSchedulerProjectListener(final ScheduledJobService scheduledJobService,
                                final JobScheduler jobScheduler) {
        this.scheduledJobService = scheduledJobService;
        this.jobScheduler = jobScheduler;
    }

    @EventListener
    public void onProjectDeletedEvent(final ProjectDeletedEvent event) {
        // An empty list means no jobs belong to the project, and the loop does nothing.
        final List<ScheduledJob> scheduledJobList = scheduledJobService.readAllForProject(event.getProject().getId());
        for (ScheduledJob scheduledJob : scheduledJobList) {
            // Each job is unscheduled before its record is deleted, one job at a time.
            jobScheduler.unScheduleJob(scheduledJob.getId());
            scheduledJobService.delete(scheduledJob.getId());
        }
    }
}
