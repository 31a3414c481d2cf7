package pl.com.tt.thescheduler.calendar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Calendars, days off and iCalendar files made over the plug-in's REST API for the calendar tests. */
final class Calendars {
    /**
     * Project ids the tests create calendars in, so both projects must exist. An unseeded id such
     * as 99999 is refused as an unknown project.
     */
    static final long DEMO = 10000L;
    static final long OPS = 10001L;
    /**
     * The counter keeps two names made in the same nanosecond distinct. An atomic counter also
     * keeps them distinct across threads.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Calendars() {
    }

    static String unique(String prefix) {
        // For example "Days off 123456789-1".
        return prefix + " " + System.nanoTime() + "-" + COUNT.incrementAndGet();
    }

    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    static HttpResponse<String> admin(String method, String path, String body) {
        return TestHost.rest(method, path, "admin", body);
    }

    /** A new calendar of the project, or a global one for a null project; returns its id. */
    static int create(String name, Long projectId) {
        // The name goes into the JSON unescaped.
        HttpResponse<String> created = admin("POST", "/calendar", projectId == null
                ? "{\"name\":\"" + name + "\",\"calendarType\":\"GLOBAL\"}"
                : "{\"name\":\"" + name + "\",\"calendarType\":\"PROJECT\",\"projectId\":" + projectId + "}");
        // Fails here if creation did not succeed, so callers can use the returned id directly.
        assertEquals(200, created.statusCode(), created.body());
        return json(created).get("id").getAsInt();
    }

    static HttpResponse<String> addDate(int calendarId, String date, String description) {
        return admin("POST", "/calendar/" + calendarId + "/calendarDate",
                "{\"description\":\"" + description + "\",\"date\":\"" + date + "\"}");
    }

    static JsonObject read(int calendarId) {
        HttpResponse<String> read = admin("GET", "/calendar/" + calendarId, null);
        assertEquals(200, read.statusCode(), read.body());
        return json(read);
    }

    /** The calendar's days off as "date=description" in stored order, e.g. "[2030-01-01=New Year]". */
    static String dates(int calendarId) {
        StringBuilder dates = new StringBuilder("[");
        for (JsonElement date : read(calendarId).getAsJsonArray("calendarDates")) {
            JsonObject day = date.getAsJsonObject();
            // length() > 1 means something follows the opening "[", so the separator goes only
            // between entries.
            dates.append(dates.length() > 1 ? ", " : "").append(day.get("date").getAsString())
                    .append('=').append(day.get("description").getAsString());
        }
        return dates.append(']').toString();
    }

    static int dateId(int calendarId, String date) {
        for (JsonElement day : read(calendarId).getAsJsonArray("calendarDates")) {
            if (day.getAsJsonObject().get("date").getAsString().equals(date)) {
                return day.getAsJsonObject().get("id").getAsInt();
            }
        }
        // Fails the test, naming the date and calendar that were looked for.
        throw new AssertionError("No day off on " + date + " in calendar " + calendarId);
    }

    /** Uploads a file as the request body, with the multipart content type the resources declare. */
    static HttpResponse<String> upload(String path, String user, String file) {
        // The user name is also the password. The raw file is sent with the bare multipart type,
        // without a boundary.
        return TestHost.call("POST", "/rest/thescheduler/1.0" + path, user, user, file, "multipart/form-data");
    }

    static String ics(String... events) {
        // With no events this is a calendar with no component, which the import refuses.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//The Scheduler tests//EN\r\n"
                + String.join("", events) + "END:VCALENDAR\r\n";
    }

    /** An all-day event on the date (yyyy-MM-dd); a null summary leaves SUMMARY out. */
    static String event(String date, String summary) {
        // A random UID makes each event distinct. The date loses its dashes, so "2030-12-25"
        // becomes "20301225". DTSTAMP is fixed.
        return "BEGIN:VEVENT\r\nUID:" + UUID.randomUUID() + "@tests\r\nDTSTAMP:20290101T000000Z\r\n"
                + "DTSTART;VALUE=DATE:" + date.replace("-", "") + "\r\n"
                + (summary == null ? "" : "SUMMARY:" + summary + "\r\n") + "END:VEVENT\r\n";
    }
}
