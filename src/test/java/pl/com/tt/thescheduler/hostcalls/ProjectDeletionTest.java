/*
 * Checks that deleting a project in the test host removes its scheduled issues and their scheduler
 * jobs, and leaves another project's alone. The test adds a throwaway project and imports a backup
 * with two scheduled issues of one name: one in the new project and one in project 10001. It then
 * reads both scheduled-job ids back by project id. schedulerJobs counts the host scheduler's jobs
 * whose JobParameters point at a given scheduled-job id. It is asserted before and after the
 * delete, so the test sees the jobs of the deleted project go and the others stay.
 */
package pl.com.tt.thescheduler.hostcalls;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import host.projects.HostProject;
import host.projects.HostProjectManager;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobParameters;
import pl.com.tt.thescheduler.service.jobrunners.JobRunnerService;

import java.util.ArrayList;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** TheSchedulerProjectListener: the host's project deletion takes the project's scheduled issues and their jobs. */
class ProjectDeletionTest {

    @Test
    void deletingAProjectRemovesItsScheduledIssuesAndUnschedulesTheirJobs() {
        // launcher() runs before any ComponentAccessor lookup in this test.
        TestHost.launcher();
        // The cast relies on the host's ProjectManager component being the test host's own
        // HostProjectManager, which is what offers add.
        HostProjectManager projects = (HostProjectManager) ComponentAccessor.getComponent(ProjectManager.class);
        // The id differs from the 10000 and 10001 the test reads, so the new project collides with
        // neither.
        long projectId = 19_007L;
        projects.add(new HostProject(projectId, "GONE", "Project to delete", "admin",
                new ArrayList<>(projects.getProjectObj(10000L).getIssueTypes()), null, "Simple workflow", null, null));
        // nanoTime keeps the name unique per run, so Backups.jobs(name) finds only the scheduled
        // issues this test imported.
        String name = "Deleted with its project " + System.nanoTime();
        // Both scheduled issues share one name and differ by project; projectId and 10001 are both
        // chosen for the import, so each lands in its own project.
        HttpResponse<String> imported = Backups.importProjects(Backups.backup(
                Backups.scheduledIssue(name, projectId, "admin", "user", Backups.field("summary") + Backups.param("summary", "Gone")),
                Backups.scheduledIssue(name, 10001, "admin", "user", "")), projectId, 10001);
        assertEquals(200, imported.statusCode(), imported.body());
        // orElseThrow fails the test if the import created nothing for that project.
        int doomed = Backups.jobs(name).stream().filter(job -> job.getProjectId() == projectId).findFirst().orElseThrow().getId();
        int kept = Backups.jobs(name).stream().filter(job -> job.getProjectId() == 10001L).findFirst().orElseThrow().getId();
        // Each imported scheduled issue starts with exactly one matching scheduler job.
        assertEquals(1, schedulerJobs(doomed));
        assertEquals(1, schedulerJobs(kept));

        // The plain user is refused with 403 and the project stays, so the checks below see only
        // the administrator's delete.
        assertEquals(403, TestHost.call("DELETE", "/rest/api/2/project/GONE", "user", "user", null).statusCode());
        assertEquals(204, TestHost.call("DELETE", "/rest/api/2/project/GONE", "admin", "admin", null).statusCode());

        // The deleted project has no scheduled issues left in the service.
        assertEquals(0, TestHost.bean(ScheduledJobService.class).readAllForProject(projectId).size());
        assertEquals(0, schedulerJobs(doomed));
        // Only the copy in 10001 is left under the shared name, and its scheduler job is
        // untouched.
        assertEquals(1, Backups.jobs(name).size());
        assertEquals(1, schedulerJobs(kept));
    }

    /** The host scheduler's jobs for that scheduled issue (one a trigger). */
    private static long schedulerJobs(int scheduledJobId) {
        SchedulerService scheduler = ComponentAccessor.getComponent(SchedulerService.class);
        // Matching on the plug-in's runner key leaves out other runners' jobs; a job whose
        // parameters lack JobParameters maps to null and is dropped by the filter before its id is
        // compared.
        return scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(JobRunnerService.JOB_RUNNER_KEY)).stream()
                .map(JobDetails::getParameters)
                .map(parameters -> (JobParameters) parameters.get(JobParameters.JOB_PARAMETERS_KEY))
                .filter(parameters -> parameters != null && parameters.getScheduledJobId() == scheduledJobId)
                .count();
    }
}
