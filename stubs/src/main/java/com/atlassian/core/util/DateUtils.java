/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.core.util;

/** Date helpers; the plug-in uses only the duration units. */
public final class DateUtils {
    private DateUtils() {
    }

    /** Units of a duration string. A month counts as 30 days. */
    public enum Duration {
        MINUTE(60L),
        HOUR(60L * 60),
        DAY(24L * 60 * 60),
        WEEK(7L * 24 * 60 * 60),
        MONTH(30L * 24 * 60 * 60);

        private final long seconds;

        Duration(long seconds) {
            this.seconds = seconds;
        }

        /** Length in calendar seconds. */
        public long getSeconds() {
            return seconds;
        }

        /** Length when a day lasts secondsPerDay and a week secondsPerWeek (e.g. working time). */
        public long getModifiedSeconds(long secondsPerDay, long secondsPerWeek) {
            switch (this) {
                case DAY:
                    return secondsPerDay;
                case WEEK:
                    return secondsPerWeek;
                case MONTH:
                    return 30L * secondsPerDay;
                default:
                    return seconds;
            }
        }
    }
}
