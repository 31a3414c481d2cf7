/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    TIME,
    DATE,
    COMPLETE,
    DATE_PICKER,
    DATE_TIME_PICKER,
    ISO_8601_DATE
}
