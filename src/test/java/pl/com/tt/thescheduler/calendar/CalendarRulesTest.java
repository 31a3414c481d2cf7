/*
 * Checks the calendar REST rules end to end by sending requests as the seeded "admin" and "user"
 * accounts and asserting on the status codes and the error texts that come back. Each test creates
 * its own calendars under names from unique(), so tests do not collide with each other or with
 * earlier runs. Rejected requests are followed by a read of the calendar's days off through
 * dates(), which shows that a failed call stored nothing. Field errors arrive in an "errors"
 * object keyed by field, and general errors arrive in an "errorMessages" array.
 */
package pl.com.tt.thescheduler.calendar;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.calendar.Calendars.DEMO;
import static pl.com.tt.thescheduler.calendar.Calendars.OPS;
import static pl.com.tt.thescheduler.calendar.Calendars.addDate;
import static pl.com.tt.thescheduler.calendar.Calendars.admin;
import static pl.com.tt.thescheduler.calendar.Calendars.create;
import static pl.com.tt.thescheduler.calendar.Calendars.dateId;
import static pl.com.tt.thescheduler.calendar.Calendars.dates;
import static pl.com.tt.thescheduler.calendar.Calendars.event;
import static pl.com.tt.thescheduler.calendar.Calendars.ics;
import static pl.com.tt.thescheduler.calendar.Calendars.json;
import static pl.com.tt.thescheduler.calendar.Calendars.unique;
import static pl.com.tt.thescheduler.calendar.Calendars.upload;

/** The rules CalendarResourceValidators and CalendarServiceImpl apply to calendars, days off and iCalendar files. */
class CalendarRulesTest {

    /**
     * Builds a calendar body: a null id leaves "id" out, as a create request does, and a null
     * projectId gives a GLOBAL calendar in place of a PROJECT one, the same split that
     * Calendars.create makes.
     */
    private static String calendar(Integer id, String name, Long projectId) {
        return "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"name\":\"" + name + "\","
                + (projectId == null ? "\"calendarType\":\"GLOBAL\"}" : "\"calendarType\":\"PROJECT\",\"projectId\":" + projectId + "}");
    }

    /**
     * Passes the response body as the failure message of both checks, so a wrong status or text
     * shows what the server actually returned.
     */
    private static void assertError(int status, String key, String message, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertEquals(message, json(response).getAsJsonObject("errors").get(key).getAsString(), response.body());
    }

    @Test
    void aCalendarNameIsRequiredAtMost254LongAndUniqueAmongTheProjectsOrTheGlobalCalendars() {
        // The name is reused in both scopes below, so it must be new in every run for the
        // duplicate checks to be meaningful.
        String name = unique("Days off");
        int demo = create(name, DEMO);
        String taken = "A calendar with this name already exists.";

        assertError(400, "name", "Enter a name for the calendar.", admin("POST", "/calendar", calendar(null, "", DEMO)));
        assertError(400, "name", "The calendar name must not be longer than 254 characters.",
                admin("POST", "/calendar", calendar(null, "n".repeat(255), DEMO)));
        // Appends 254 n's to a unique prefix and cuts the result to 254 characters, so the name is
        // exactly at the limit and still new: the prefix comes first and survives the cut.
        assertEquals(200, admin("POST", "/calendar", calendar(null, (unique("n") + "n".repeat(254)).substring(0, 254), DEMO)).statusCode());
        assertError(400, "name", taken, admin("POST", "/calendar", calendar(null, name, DEMO)));
        // The same name in another project is accepted, because create() asserts a 200 response;
        // uniqueness holds only within one project.
        create(name, OPS);
        // A global calendar may also reuse a project calendar's name, but a second global one with
        // that name is refused on the next line.
        int global = create(name, null);
        assertError(400, "name", taken, admin("POST", "/calendar", calendar(null, name, null)));

        // editing: a calendar keeps its own name, but may not take another's in its scope
        assertEquals(200, admin("PUT", "/calendar", calendar(demo, name, DEMO)).statusCode());
        int other = create(unique("Other"), DEMO);
        assertError(400, "name", taken, admin("PUT", "/calendar", calendar(other, name, DEMO)));
        // Turning the DEMO calendar global under that name clashes with the global calendar
        // created above, so the name check follows the scope the request asks for.
        assertError(400, "name", taken, admin("PUT", "/calendar", calendar(demo, name, null)));
        // The global calendar saving its own unchanged name passes, so the duplicate check
        // excludes the calendar being edited.
        assertEquals(200, admin("PUT", "/calendar", calendar(global, name, null)).statusCode());
    }

    @Test
    void aDayOffNeedsADescriptionAndAYyyyMmDdDateNotYetTakenInItsCalendar() {
        // Each case below must fail on its own; the day off added next gives the duplicate case
        // its existing date.
        int id = create(unique("Days off"), DEMO);
        String incorrect = "The date of the day off is not a valid date (expected yyyy-MM-dd).";
        addDate(id, "2030-12-25", "Christmas");

        // Covers unpadded parts, another field order, an out-of-range month, an added time and a
        // two-digit year; each one gets the same message.
        for (String date : new String[]{"2030-1-5", "05/01/2030", "2030-13-01", "2030-12-25T00:00", "30-12-24"}) {
            assertError(400, "date", incorrect, addDate(id, date, "Holiday"));
        }
        assertError(400, "date", "Enter the date of the day off.", addDate(id, "", "Holiday"));
        assertError(400, "date", "This calendar already has a day off on this date.", addDate(id, "2030-12-25", "Again"));
        assertError(400, "description", "The description of the day off must not be longer than 254 characters.",
                addDate(id, "2030-12-24", "d".repeat(255)));
        // Both fields are wrong in one request, and both errors appear in the same response, so
        // validation reports every bad field rather than stopping at the first.
        HttpResponse<String> both = addDate(id, "24.12.2030", "");
        assertError(400, "description", "Enter a description of the day off.", both);
        assertError(400, "date", incorrect, both);
        // 254 characters is accepted, while the 255 tried above was refused.
        assertEquals(200, addDate(id, "2030-12-24", "d".repeat(254)).statusCode());
        // Only the first day off and the 254-character one were stored; every rejected request
        // left the list unchanged.
        assertEquals(2, json(admin("GET", "/calendar/" + id, null)).getAsJsonArray("calendarDates").size());
    }

    @Test
    void anEditedDayOffKeepsItsOwnDateButCannotMoveOntoAnotherOne() {
        int id = create(unique("Days off"), DEMO);
        addDate(id, "2030-12-25", "Christmas");
        addDate(id, "2030-12-26", "Boxing Day");
        int christmas = dateId(id, "2030-12-25");
        String path = "/calendar/" + id + "/calendarDate/" + christmas;

        // Saving a day off with its own unchanged date succeeds, so the duplicate-date check skips
        // the entry being edited.
        assertEquals(200, admin("PUT", path, "{\"id\":" + christmas + ",\"description\":\"Christmas Day\",\"date\":\"2030-12-25\"}").statusCode());
        assertError(400, "date", "This calendar already has a day off on this date.",
                admin("PUT", path, "{\"id\":" + christmas + ",\"description\":\"Christmas Day\",\"date\":\"2030-12-26\"}"));
        assertError(400, "date", "The date of the day off is not a valid date (expected yyyy-MM-dd).",
                admin("PUT", path, "{\"id\":" + christmas + ",\"description\":\"Christmas Day\",\"date\":\"25/12/2030\"}"));
        // After one accepted edit and two rejected ones, only the description changed, and the
        // other day off is untouched.
        assertEquals("[2030-12-25=Christmas Day, 2030-12-26=Boxing Day]", dates(id));
    }

    @Test
    void unknownCalendarsAndDaysOffOfAnotherCalendarAreRejected() {
        int id = create(unique("Days off"), DEMO);
        int other = create(unique("Other"), DEMO);
        addDate(other, "2030-12-25", "Christmas");
        int otherDate = dateId(other, "2030-12-25");
        String missing = "The calendar does not exist.";

        // The same unknown id gives different outcomes by route: 404 on read, an "errorMessages"
        // entry on delete, and 400 on adding a day off or importing.
        assertEquals(404, admin("GET", "/calendar/999999", null).statusCode());
        assertEquals(missing, json(admin("DELETE", "/calendar/999999", null)).getAsJsonArray("errorMessages").get(0).getAsString());
        assertEquals(400, addDate(999999, "2030-12-25", "Christmas").statusCode());
        // The date id is real but belongs to the other calendar, so it is checked against the
        // calendar named in the path.
        HttpResponse<String> foreignDate = admin("DELETE", "/calendar/" + id + "/calendarDate/" + otherDate, null);
        assertEquals(400, foreignDate.statusCode());
        assertEquals("The day off does not exist in this calendar.", json(foreignDate).getAsJsonArray("errorMessages").get(0).getAsString());
        assertEquals(400, upload("/calendar/999999/import", "admin", ics(event("2030-12-25", "Christmas"))).statusCode());
        // The validation route answers an unknown calendar with 403, unlike the import route's
        // 400, while still giving the same message.
        HttpResponse<String> check = upload("/validations/importIcs/999999", "admin", ics(event("2030-12-25", "Christmas")));
        assertEquals(403, check.statusCode(), check.body());
        assertEquals(missing, json(check).getAsJsonArray("errorMessages").get(0).getAsString());
        // None of the rejected calls touched the other calendar's day off.
        assertEquals("[2030-12-25=Christmas]", dates(other));
    }

    @Test
    void onlyProjectAdministratorsManageProjectCalendarsAndOnlyAdministratorsGlobalOnes() {
        int project = create(unique("Days off"), DEMO);
        int global = create(unique("Holidays"), null);
        String noProjectAdmin = "Only project administrators can manage the calendars of this project.";
        String file = ics(event("2030-12-25", "Christmas"));

        // A user of DEMO who administers nothing is refused with a "project" field error, and an
        // admin naming a project id that does not exist is refused under the same key.
        assertError(403, "project", noProjectAdmin, asUser("POST", "/calendar", calendar(null, unique("Mine"), DEMO)));
        assertError(403, "project", "The project does not exist.", admin("POST", "/calendar", calendar(null, unique("Mine"), 99999L)));
        assertEquals("Only administrators can manage global calendars.", json(asUser("POST", "/calendar",
                calendar(null, unique("Mine"), null))).getAsJsonArray("errorMessages").get(0).getAsString());
        assertEquals(403, asUser("GET", "/calendar/" + project, null).statusCode());
        // Reading a global calendar through the "/global" route is refused to the plain user as
        // well.
        assertEquals(403, asUser("GET", "/calendar/" + global + "/global", null).statusCode());
        assertError(403, "project", noProjectAdmin, asUser("PUT", "/calendar", calendar(project, unique("Mine"), DEMO)));
        assertError(403, "project", noProjectAdmin, asUser("POST", "/calendar/" + project + "/calendarDate",
                "{\"description\":\"Christmas\",\"date\":\"2030-12-25\"}"));
        // The default-calendar route takes its ids from the query string and sends no body.
        assertError(403, "project", noProjectAdmin, asUser("PUT", "/calendar/defaultCalendar?calendarId=" + project + "&projectId=" + DEMO, null));
        assertEquals(403, asUser("PUT", "/calendar/defaultCalendar?calendarId=" + global, null).statusCode());
        assertError(403, "project", noProjectAdmin, upload("/calendar/" + project + "/import", "user", file));
        assertError(403, "project", noProjectAdmin, upload("/validations/importIcs/" + project, "user", file));
        assertError(403, "project", noProjectAdmin, asUser("DELETE", "/calendar/" + project, null));
        assertEquals(403, asUser("DELETE", "/calendar/" + global, null).statusCode());
        // None of the refused calls stored a day off, and the refused delete left the global
        // calendar readable.
        assertEquals("[]", dates(project));
        assertEquals(200, admin("GET", "/calendar/" + global, null).statusCode());
    }

    /** Calls as the seeded "user", a developer of DEMO who administers nothing. */
    private static HttpResponse<String> asUser(String method, String path, String body) {
        return TestHost.rest(method, path, "user", body);
    }

    @Test
    void anIcsFileThatIsNoValidCalendarOrHasAnEventWithoutSummaryIsRejectedWhole() {
        int id = create(unique("Days off"), DEMO);
        String unreadable = "The selected file could not be read as an iCalendar (.ics) file.";
        // A calendar with one event but no PRODID, UID or DTSTAMP; the parser's warnings for it
        // must name each of the three missing properties.
        String withoutIds = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20301225\r\n"
                + "SUMMARY:Christmas\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

        // The import route and the validation route must apply the same rules to the file.
        for (String path : new String[]{"/calendar/" + id + "/import", "/validations/importIcs/" + id}) {
            assertError(400, "file", unreadable, upload(path, "admin", "Christmas, 2030-12-25"));
            // An empty body is refused with the same message as plain text.
            assertError(400, "file", unreadable, upload(path, "admin", ""));
            // ics() with no events gives a calendar with no components, and the parser's own
            // warning text is passed back unchanged.
            assertError(400, "file", "[ICalendar]: (4) An iCalendar object must have at least one component.",
                    upload(path, "admin", ics()));
            HttpResponse<String> invalid = upload(path, "admin", withoutIds);
            assertEquals(400, invalid.statusCode());
            String warnings = json(invalid).getAsJsonObject("errors").get("file").getAsString();
            assertTrue(warnings.contains("ProductId") && warnings.contains("Uid") && warnings.contains("DateTimeStamp"), warnings);
            // The first event is valid and only the second lacks a summary, yet the whole file is
            // refused.
            assertError(400, "description", "Enter a description of the day off.",
                    upload(path, "admin", ics(event("2030-12-24", "Christmas Eve"), event("2030-12-25", null))));
            assertError(400, "description", "The description of the day off must not be longer than 254 characters.",
                    upload(path, "admin", ics(event("2030-12-25", "d".repeat(255)))));
        }
        // Nothing from any refused file, through either route, reached the calendar.
        assertEquals("[]", dates(id));
    }

    @Test
    void anImportReplacesTheDaysOffOnItsDatesAndKeepsTheOthers() {
        int id = create(unique("Days off"), DEMO);
        addDate(id, "2030-01-01", "Old New Year");
        addDate(id, "2030-05-01", "Labour Day");

        HttpResponse<String> imported = upload("/calendar/" + id + "/import", "admin",
                ics(event("2030-01-01", "New Year"), event("2030-12-25", "Christmas")));

        assertEquals(200, imported.statusCode(), imported.body());
        // The day off on a date absent from the file keeps its place first, while the replaced one
        // now appears among the imported entries in file order, so import swaps entries on
        // matching dates instead of editing them in place.
        assertEquals("[2030-05-01=Labour Day, 2030-01-01=New Year, 2030-12-25=Christmas]", dates(id));
    }

    @Test
    void anIcsFileStillReadsWhenABrowserSendsItInsideAMultipartForm() {
        int id = create(unique("Days off"), DEMO);
        // The nanoTime suffix keeps the boundary from occurring inside the file content.
        String boundary = "----tests" + System.nanoTime();
        // A real multipart body with one "file" part and its own headers, unlike upload(), which
        // sends the bare file with a multipart content type.
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"holidays.ics\"\r\n"
                + "Content-Type: text/calendar\r\n\r\n" + ics(event("2030-12-25", "Christmas")) + "\r\n--" + boundary + "--\r\n";

        // TestHost.call takes the full REST path, and the content type must carry the boundary so
        // the parts can be split.
        HttpResponse<String> imported = TestHost.call("POST", "/rest/thescheduler/1.0/calendar/" + id + "/import",
                "admin", "admin", form, "multipart/form-data; boundary=" + boundary);

        assertEquals(200, imported.statusCode(), imported.body());
        // The import response carries the calendar, and its id is used to read back the stored
        // days off.
        JsonObject calendar = json(imported);
        assertEquals("[2030-12-25=Christmas]", dates(calendar.get("id").getAsInt()));
    }
}
