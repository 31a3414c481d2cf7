/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/** When a job runs: a cron expression in a time zone, a fixed interval from a first run, or once. */
public final class Schedule {
    public enum Type {
        CRON_EXPRESSION,
        INTERVAL,
        RUN_ONCE
    }

    private final Type type;
    private final String cronExpression;
    private final TimeZone timeZone;
    private final long intervalInMillis;
    private final Long firstRunTime;

    private Schedule(Type type, String cronExpression, TimeZone timeZone, long intervalInMillis, Date firstRunTime) {
        this.type = type;
        this.cronExpression = cronExpression;
        this.timeZone = timeZone == null ? null : (TimeZone) timeZone.clone();
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime == null ? null : firstRunTime.getTime();
    }

    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        Objects.requireNonNull(cronExpression, "cronExpression");
        return new Schedule(Type.CRON_EXPRESSION, cronExpression, timeZone, 0L, null);
    }

    /** intervalInMillis 0 means run only once, at firstRunTime (null: now). */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative: " + intervalInMillis);
        }
        return new Schedule(Type.INTERVAL, null, null, intervalInMillis, firstRunTime);
    }

    /** runTime null means now. */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, null, null, 0L, runTime);
    }

    public Type getType() {
        return type;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    /** The cron schedule's time zone, null for the system default. */
    public TimeZone getTimeZone() {
        return timeZone == null ? null : (TimeZone) timeZone.clone();
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /** First (or only) run of an interval or run-once schedule; null means now. */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule s = (Schedule) o;
        return type == s.type && intervalInMillis == s.intervalInMillis
                && Objects.equals(cronExpression, s.cronExpression)
                && Objects.equals(timeZone == null ? null : timeZone.getID(), s.timeZone == null ? null : s.timeZone.getID())
                && Objects.equals(firstRunTime, s.firstRunTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, cronExpression, timeZone == null ? null : timeZone.getID(), intervalInMillis, firstRunTime);
    }

    @Override
    public String toString() {
        switch (type) {
            case CRON_EXPRESSION:
                return "Schedule[cron " + cronExpression + (timeZone == null ? "" : " " + timeZone.getID()) + "]";
            case INTERVAL:
                return "Schedule[every " + intervalInMillis + " ms from " + getFirstRunTime() + "]";
            default:
                return "Schedule[once at " + getFirstRunTime() + "]";
        }
    }
}
