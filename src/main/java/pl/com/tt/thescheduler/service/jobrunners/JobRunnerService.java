package pl.com.tt.thescheduler.service.jobrunners;

public interface JobRunnerService {
    /**
     * Shared by registration and by every scheduled job; changing it orphans already scheduled
     * jobs.
     */
    String JOB_RUNNER_KEY = "The Scheduler Plugin";

    /**
     * Register scheduled job runner in Jira job scheduler.
     */
    void registerJobRunner();

    /**
     * Remove scheduled job runner from Jira job scheduler
     */
    void deRegisterJobRunner();
}
