/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

import java.io.Serializable;
import java.util.Map;

public interface JobDetails {
    JobId getJobId();

    Map<String, Serializable> getParameters();
}
