/* Stand-in for the host's API: checks a Quartz cron expression and reads it back into a CronEditorBean. */
package com.atlassian.jira.web.component.cron.parser;

import java.text.ParseException;

import org.quartz.CronExpression;

import com.atlassian.jira.web.component.cron.CronEditorBean;

public class CronExpressionParser {
    static final String NOT_SEVEN_PARTS = "The provided cron string does not have 7 parts";

    private final CronEditorBean cronEditorBean;

    /**
     * Throws IllegalArgumentException when the expression does not have 7 parts (a 6-part one
     * gets the year "*") or Quartz does not accept it.
     */
    public CronExpressionParser(String cronString) {
        String[] parts = cronString == null ? new String[0] : cronString.trim().split("\\s+");
        if (parts.length == 6) {
            parts = (String.join(" ", parts) + " *").split(" ");
        }
        if (parts.length != 7) {
            throw new IllegalArgumentException(NOT_SEVEN_PARTS + ": " + cronString);
        }
        String normalized = String.join(" ", parts);
        try {
            CronExpression.validateExpression(normalized);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage() + ": " + normalized, e);
        }
        cronEditorBean = toBean(parts);
        cronEditorBean.setCronString(normalized);
    }

    public CronEditorBean getCronEditorBean() {
        return cronEditorBean;
    }

    private static CronEditorBean toBean(String[] p) {
        CronEditorBean bean = new CronEditorBean();
        bean.setMode(CronEditorBean.ADVANCED_MODE);
        boolean simpleTime = p[0].equals("0") && isNumber(p[1], 0, 59) && isNumber(p[2], 0, 23)
                && p[4].equals("*") && p[6].equals("*");
        if (!simpleTime) {
            return bean;
        }
        if (p[3].equals("*") && p[5].equals("?")) {
            bean.setMode(CronEditorBean.DAILY_SPEC_MODE);
        } else if (p[3].equals("?") && p[5].matches("[1-7](,[1-7])*")) {
            bean.setMode(CronEditorBean.DAYS_OF_WEEK_SPEC_MODE);
            bean.setSpecifiedDaysOfWeek(p[5]);
        } else if ((isNumber(p[3], 1, 31) || p[3].equals("L")) && p[5].equals("?")) {
            bean.setMode(CronEditorBean.DAYS_OF_MONTH_SPEC_MODE);
            bean.setDayOfMonth(p[3]);
        } else {
            return bean;
        }
        bean.setMinutes(Integer.parseInt(p[1]));
        bean.setHours(Integer.parseInt(p[2]));
        return bean;
    }

    private static boolean isNumber(String s, int min, int max) {
        if (!s.matches("\\d{1,2}")) {
            return false;
        }
        int n = Integer.parseInt(s);
        return n >= min && n <= max;
    }
}
