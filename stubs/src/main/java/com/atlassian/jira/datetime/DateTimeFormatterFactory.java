/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {
    DateTimeFormatter formatter();
}
