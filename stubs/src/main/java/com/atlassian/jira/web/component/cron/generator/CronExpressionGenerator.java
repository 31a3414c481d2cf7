/* Stand-in for the host's API: builds a 7-part Quartz cron expression from a CronEditorBean. */
package com.atlassian.jira.web.component.cron.generator;

import com.atlassian.jira.web.component.cron.CronEditorBean;

public class CronExpressionGenerator {
    static final String DAY_OF_MONTH_NOT_FILLED = "The day of month must not be null when creating a day of month cron portion";
    static final String DAY_OF_WEEK_NOT_FILLED = "The days per week must be specified when creating a days per week cron portion";

    public CronExpressionGenerator() {
    }

    /** Throws IllegalStateException when the fields the bean's mode needs are missing. */
    public String getCronExpressionFromInput(CronEditorBean bean) {
        if (bean.isAdvancedMode()) {
            return bean.getCronString();
        }
        String time = "0 " + bean.getMinutes() + " " + bean.getHours() + " ";
        if (bean.isDaysOfWeekMode()) {
            String days = bean.getSpecifiedDaysOfWeek();
            if (days == null || days.trim().isEmpty()) {
                throw new IllegalStateException(DAY_OF_WEEK_NOT_FILLED);
            }
            return time + "? * " + days.trim() + " *";
        }
        if (bean.isDaysOfMonthMode()) {
            String day = bean.getDayOfMonth();
            if (day == null || day.trim().isEmpty()) {
                throw new IllegalStateException(DAY_OF_MONTH_NOT_FILLED);
            }
            return time + day.trim() + " * ? *";
        }
        if (bean.isDailyMode()) {
            return time + "* * ? *";
        }
        throw new IllegalStateException("Unknown cron editor mode: " + bean.getMode());
    }
}
