/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Date;

public interface DateFieldFormat {
    boolean isParseable(String text);

    /** Parses text in the date-picker format; throws IllegalArgumentException if it cannot. */
    Date parseDatePicker(String text);
}
