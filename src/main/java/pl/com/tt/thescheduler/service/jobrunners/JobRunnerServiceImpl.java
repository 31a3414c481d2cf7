/*
 * Registers and unregisters CreateIssueJobRunner with Jira's SchedulerService under the key built
 * from JOB_RUNNER_KEY. JobScheduler creates its jobs under the same key, so this runner is what
 * Jira calls when those jobs fire.
 */
package pl.com.tt.thescheduler.service.jobrunners;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Scanned
@Component
public class JobRunnerServiceImpl implements JobRunnerService {
    private static final Logger log = LoggerFactory.getLogger(JobRunnerServiceImpl.class);

    private final CreateIssueJobRunner createIssueJobRunner;
    private final SchedulerService jiraSchedulerService;

    @Autowired
    public JobRunnerServiceImpl(CreateIssueJobRunner createIssueJobRunner,
                                @ComponentImport SchedulerService jiraSchedulerService) {
        this.createIssueJobRunner = createIssueJobRunner;
        this.jiraSchedulerService = jiraSchedulerService;
    }

    /**
     * Register scheduled job runner in Jira job scheduler.
     */
    @Override
    public void registerJobRunner() {
        // The key is built from the same constant as JobScheduler's static key, so both sides
        // refer to one runner.
        jiraSchedulerService.registerJobRunner(JobRunnerKey.of(JOB_RUNNER_KEY), createIssueJobRunner);
    }

    /**
     * Remove scheduled job runner from Jira job scheduler
     */
    @Override
    public void deRegisterJobRunner() {
        // This removes the runner mapping only; the jobs under the key are deleted through
        // JobScheduler's unschedule methods.
        jiraSchedulerService.unregisterJobRunner(JobRunnerKey.of(JOB_RUNNER_KEY));
    }
}
