/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.datetime;

import java.util.Date;
import java.util.TimeZone;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withZone(TimeZone zone);

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
