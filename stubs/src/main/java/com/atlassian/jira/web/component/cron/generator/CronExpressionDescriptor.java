/* Stand-in for the host's API: a short description of the schedule a CronEditorBean holds. */
package com.atlassian.jira.web.component.cron.generator;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.cron.CronEditorBean;

public class CronExpressionDescriptor {
    private final I18nHelper i18nHelper;

    public CronExpressionDescriptor(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    /** English text, e.g. "Daily at 09:30"; the cron string itself in advanced mode. */
    public String getPrettySchedule(CronEditorBean bean) {
        // The i18nHelper given to the constructor is never read, so this text is always English
        // whatever the user's locale, unlike the host class, which builds it from translated
        // messages.
        String at = String.format(" at %02d:%02d", bean.getHours(), bean.getMinutes());
        if (bean.isDailyMode()) {
            return "Daily" + at;
        }
        if (bean.isDaysOfWeekMode()) {
            List<String> names = new ArrayList<>();
            for (String day : bean.getSpecifiedDaysOfWeek().split(",")) {
                // Quartz numbers days from 1 = Sunday; java.time from 1 = Monday.
                int quartzDay = Integer.parseInt(day.trim());
                names.add(DayOfWeek.of((quartzDay + 5) % 7 + 1).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            }
            return "Each " + String.join(", ", names) + at;
        }
        if (bean.isDaysOfMonthMode()) {
            String day = bean.getDayOfMonth();
            return ("L".equals(day) ? "The last day" : "The " + ordinal(Integer.parseInt(day)) + " day")
                    + " of every month" + at;
        }
        return bean.getCronString();
    }

    private static String ordinal(int n) {
        if (n % 100 >= 11 && n % 100 <= 13) {
            return n + "th";
        }
        switch (n % 10) {
            case 1:
                return n + "st";
            case 2:
                return n + "nd";
            case 3:
                return n + "rd";
            default:
                return n + "th";
        }
    }
}
