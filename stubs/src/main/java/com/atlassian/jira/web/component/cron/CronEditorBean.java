/* Stand-in for the host's API: the cron editor's state, read from the editor's request parameters
 * (named "<prefix>.<field>", as CronEditorWebComponent renders them) or filled by CronExpressionParser. */
package com.atlassian.jira.web.component.cron;

import java.util.Map;

public class CronEditorBean {
    public static final String DAILY_SPEC_MODE = "daily";
    public static final String DAYS_OF_WEEK_SPEC_MODE = "daysOfWeek";
    public static final String DAYS_OF_MONTH_SPEC_MODE = "daysOfMonth";
    public static final String ADVANCED_MODE = "advanced";

    public static final String MODE = "mode";
    public static final String HOURS = "hours";
    public static final String MINUTES = "minutes";
    public static final String WEEKDAYS = "weekdays";
    public static final String MONTH_DAY = "monthDay";
    public static final String CRON_STRING = "cronString";

    private String mode = DAILY_SPEC_MODE;
    /**
     * Hours run 0-23 in a single field; Jira's editor keeps 1-12 hours with a separate am/pm
     * field.
     */
    private int hours;
    private int minutes;
    /** Quartz day-of-week numbers (1 = Sunday) separated by commas, e.g. "2,4". */
    private String specifiedDaysOfWeek;
    /** A day of month, 1-31, or "L" for the last day. */
    private String dayOfMonth;
    private String cronString;

    public CronEditorBean() {
    }

    public CronEditorBean(String paramPrefix, Map<String, String[]> params) {
        String modeParam = first(params, paramPrefix, MODE);
        if (modeParam != null && !modeParam.isEmpty()) {
            mode = modeParam;
        }
        hours = toInt(first(params, paramPrefix, HOURS));
        minutes = toInt(first(params, paramPrefix, MINUTES));
        String[] weekdays = params.get(paramPrefix + "." + WEEKDAYS);
        if (weekdays != null && weekdays.length > 0) {
            specifiedDaysOfWeek = String.join(",", weekdays);
        }
        dayOfMonth = first(params, paramPrefix, MONTH_DAY);
        cronString = first(params, paramPrefix, CRON_STRING);
    }

    private static String first(Map<String, String[]> params, String prefix, String name) {
        String[] values = params.get(prefix + "." + name);
        return values == null || values.length == 0 || values[0] == null ? null : values[0].trim();
    }

    private static int toInt(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value);
        }
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public String getSpecifiedDaysOfWeek() {
        return specifiedDaysOfWeek;
    }

    public void setSpecifiedDaysOfWeek(String specifiedDaysOfWeek) {
        this.specifiedDaysOfWeek = specifiedDaysOfWeek;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getCronString() {
        return cronString;
    }

    public void setCronString(String cronString) {
        this.cronString = cronString;
    }

    public boolean isDailyMode() {
        return DAILY_SPEC_MODE.equals(mode);
    }

    public boolean isDaysOfWeekMode() {
        return DAYS_OF_WEEK_SPEC_MODE.equals(mode);
    }

    public boolean isDaysOfMonthMode() {
        return DAYS_OF_MONTH_SPEC_MODE.equals(mode);
    }

    public boolean isAdvancedMode() {
        return ADVANCED_MODE.equals(mode);
    }
}
