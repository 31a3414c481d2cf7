/* Host stand-in: an immutable date formatter. The style picks the pattern from the application properties;
 * the zone and locale are the ones set with withZone / forLoggedInUser, else those of the user logged in
 * when format is called (the default zone and locale without one). */
package host.users;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.user.ApplicationUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HostDateTimeFormatter implements DateTimeFormatter {
    private final HostApplicationProperties applicationProperties;
    private final HostTimeZoneManager timeZoneManager;
    private final HostLocaleManager localeManager;
    private final DateTimeStyle style;
    private final TimeZone zone;
    private final Locale locale;

    public HostDateTimeFormatter(HostApplicationProperties applicationProperties, HostTimeZoneManager timeZoneManager,
                                 HostLocaleManager localeManager) {
        this(applicationProperties, timeZoneManager, localeManager, DateTimeStyle.COMPLETE, null, null);
    }

    private HostDateTimeFormatter(HostApplicationProperties applicationProperties, HostTimeZoneManager timeZoneManager,
                                  HostLocaleManager localeManager, DateTimeStyle style, TimeZone zone, Locale locale) {
        this.applicationProperties = applicationProperties;
        this.timeZoneManager = timeZoneManager;
        this.localeManager = localeManager;
        this.style = style;
        this.zone = zone;
        this.locale = locale;
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
        ApplicationUser user = Auth.currentUser();
        return new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager, style,
                timeZoneManager.getTimeZoneforUser(user), localeManager.getLocaleFor(user));
    }

    @Override
    public DateTimeFormatter withZone(TimeZone zone) {
        return new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager, style, zone, locale);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager, style, zone, locale);
    }

    public TimeZone getZone() {
        return zone != null ? zone : timeZoneManager.getTimeZoneforUser(Auth.currentUser());
    }

    public Locale getLocale() {
        return locale != null ? locale : localeManager.getLocaleFor(Auth.currentUser());
    }

    /** The SimpleDateFormat pattern of the style. */
    public String getFormatHint() {
        return pattern(applicationProperties, style);
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(getFormatHint(), getLocale());
        format.setTimeZone(getZone());
        return format.format(date);
    }

    static String pattern(HostApplicationProperties properties, DateTimeStyle style) {
        switch (style) {
            case TIME:
                return properties.getDefaultBackedString("jira.lf.date.time");
            case DATE:
                return properties.getDefaultBackedString("jira.lf.date.dmy");
            case DATE_PICKER:
                return properties.getDefaultBackedString("jira.date.picker.java.format");
            case DATE_TIME_PICKER:
                return properties.getDefaultBackedString("jira.date.time.picker.java.format");
            case ISO_8601_DATE:
                return "yyyy-MM-dd";
            case COMPLETE:
            // Every style not named above gets the complete pattern in this stub, unlike Jira,
            // which formats its relative and ISO date-time styles in their own ways.
            default:
                return properties.getDefaultBackedString("jira.lf.date.complete");
        }
    }
}
