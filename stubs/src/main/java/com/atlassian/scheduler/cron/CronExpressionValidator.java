/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.scheduler.cron;

public interface CronExpressionValidator {
    boolean isValid(String cronExpression);
}
