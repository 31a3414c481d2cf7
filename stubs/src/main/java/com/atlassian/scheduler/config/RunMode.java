/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public enum RunMode {
    /**
     * This stub has only this mode, unlike the scheduler's RunMode, which also has RUN_LOCALLY.
     */
    RUN_ONCE_PER_CLUSTER
}
