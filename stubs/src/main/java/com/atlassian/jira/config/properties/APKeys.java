/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

public final class APKeys {
    public static final String JIRA_VERSION = "jira.version";
    public static final String JIRA_DATE_PICKER_JAVA_FORMAT = "jira.date.picker.java.format";
    public static final String JIRA_DATE_TIME_PICKER_JAVA_FORMAT = "jira.date.time.picker.java.format";
    public static final String JIRA_DATE_TIME_PICKER_JAVASCRIPT_FORMAT = "jira.date.time.picker.javascript.format";

    private APKeys() {
    }
}
