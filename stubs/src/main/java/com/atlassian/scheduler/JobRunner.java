/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
