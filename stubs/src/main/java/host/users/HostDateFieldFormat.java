/* Host stand-in: parses the text of the host's date pickers. The text is read in the logged-in user's locale,
 * as a wall time in the JVM's zone (the caller moves it to the user's zone), with the date-time picker
 * pattern, or else the date picker pattern; the whole text must match. */
package host.users;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.util.DateFieldFormat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HostDateFieldFormat implements DateFieldFormat {
    private final HostApplicationProperties applicationProperties;
    private final HostLocaleManager localeManager;

    public HostDateFieldFormat(HostApplicationProperties applicationProperties, HostLocaleManager localeManager) {
        this.applicationProperties = applicationProperties;
        this.localeManager = localeManager;
    }

    @Override
    public boolean isParseable(String text) {
        return parse(text) != null;
    }

    @Override
    public Date parseDatePicker(String text) {
        Date date = parse(text);
        if (date == null) {
            throw new IllegalArgumentException("Not a date in the date picker format: " + text);
        }
        return date;
    }

    private Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        for (DateTimeStyle style : new DateTimeStyle[] {DateTimeStyle.DATE_TIME_PICKER, DateTimeStyle.DATE_PICKER}) {
            ParsePosition position = new ParsePosition(0);
            Date date = format(style).parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    private SimpleDateFormat format(DateTimeStyle style) {
        Locale locale = localeManager.getLocaleFor(Auth.currentUser());
        SimpleDateFormat format = new SimpleDateFormat(HostDateTimeFormatter.pattern(applicationProperties, style), locale);
        format.setTimeZone(TimeZone.getDefault());
        format.setLenient(false);
        return format;
    }
}
