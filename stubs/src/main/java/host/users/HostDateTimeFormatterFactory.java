/* Host stand-in: hands out the host's date formatters. */
package host.users;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;

public class HostDateTimeFormatterFactory implements DateTimeFormatterFactory {
    private final HostDateTimeFormatter formatter;

    public HostDateTimeFormatterFactory(HostDateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public DateTimeFormatter formatter() {
        return formatter;
    }
}
