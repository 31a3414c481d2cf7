/*
 * Exercises each CalendarResource endpoint over HTTP as an administrator: listing, reading by
 * type, creating, renaming, deleting, default calendars, days off, iCalendar import, and the
 * iCalendar check that runs before an import. Calendar names are made unique per call so tests
 * sharing the one host do not see each other's data. Results are checked through the JSON
 * responses and a compact text form of a calendar's days off, "[date=description, ...]".
 */
package pl.com.tt.thescheduler.calendar;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import static pl.com.tt.thescheduler.calendar.Calendars.read;
import static pl.com.tt.thescheduler.calendar.Calendars.unique;
import static pl.com.tt.thescheduler.calendar.Calendars.upload;

/** Each endpoint of CalendarResource, and the check of an iCalendar file before import, as an administrator uses them. */
class CalendarResourceTest {

    @Test
    void listsGlobalCalendarsAndAProjectsOwnWithOrWithoutTheGlobalOnes() {
        String global = unique("Holidays");
        String project = unique("Demo days off");
        create(global, null);
        create(project, DEMO);

        // Three listing modes: without projectId only global calendars, with projectId only that
        // project's, and with includeGlobal=true both.
        String globalList = admin("GET", "/calendar", null).body();
        String projectList = admin("GET", "/calendar?projectId=" + DEMO, null).body();
        String bothList = admin("GET", "/calendar?projectId=" + DEMO + "&includeGlobal=true", null).body();

        assertTrue(globalList.contains(global) && !globalList.contains(project), globalList);
        assertTrue(projectList.contains(project) && !projectList.contains(global), projectList);
        assertTrue(bothList.contains(project) && bothList.contains(global), bothList);
    }

    @Test
    void readsACalendarPlainAsItsProjectsAndAsAGlobalOne() {
        int project = create(unique("Demo days off"), DEMO);
        int global = create(unique("Holidays"), null);
        addDate(project, "2030-05-01", "Labour Day");

        // The days-off text lists each date with its description, here the single day just added.
        assertEquals("[2030-05-01=Labour Day]", dates(project));
        // The /project endpoint serves only a calendar of the given project and /global only a
        // global one; asking for the wrong kind gives 404.
        assertEquals(200, admin("GET", "/calendar/" + project + "/project?projectId=" + DEMO, null).statusCode());
        assertEquals(404, admin("GET", "/calendar/" + project + "/global", null).statusCode());
        assertEquals(200, admin("GET", "/calendar/" + global + "/global", null).statusCode());
        assertEquals(404, admin("GET", "/calendar/" + global + "/project?projectId=" + DEMO, null).statusCode());
    }

    @Test
    void createsACalendar() {
        String name = unique("Demo days off");
        // calendarType is sent as the enum name PROJECT together with DEMO's project id; the
        // stored calendar is read back to check all three fields.
        HttpResponse<String> created = admin("POST", "/calendar",
                "{\"name\":\"" + name + "\",\"calendarType\":\"PROJECT\",\"projectId\":" + DEMO + "}");

        assertEquals(200, created.statusCode(), created.body());
        JsonObject stored = read(json(created).get("id").getAsInt());
        assertEquals(name, stored.get("name").getAsString());
        assertEquals("PROJECT", stored.get("calendarType").getAsString());
        assertEquals(DEMO, stored.get("projectId").getAsLong());
    }

    @Test
    void renamesACalendar() {
        int id = create(unique("Demo days off"), DEMO);
        String name = unique("Renamed");

        // The edit body carries the calendar id, which selects the calendar to rename.
        HttpResponse<String> edited = admin("PUT", "/calendar",
                "{\"id\":" + id + ",\"name\":\"" + name + "\",\"calendarType\":\"PROJECT\",\"projectId\":" + DEMO + "}");

        assertEquals(200, edited.statusCode(), edited.body());
        assertEquals(name, read(id).get("name").getAsString());
    }

    @Test
    void deletesACalendarWithItsDaysOff() {
        int id = create(unique("Demo days off"), DEMO);
        addDate(id, "2030-05-01", "Labour Day");

        assertEquals(200, admin("DELETE", "/calendar/" + id, null).statusCode());

        // After the delete the calendar can no longer be read, which gives 404.
        assertEquals(404, admin("GET", "/calendar/" + id, null).statusCode());
    }

    @Test
    void setsAndClearsTheDefaultCalendarOfAProjectAndTheGlobalOne() {
        int project = create(unique("Demo days off"), DEMO);
        int global = create(unique("Holidays"), null);

        // A project default is set with both ids and the global default with calendarId alone.
        assertEquals(200, admin("PUT", "/calendar/defaultCalendar?calendarId=" + project + "&projectId=" + DEMO, null).statusCode());
        assertEquals(200, admin("PUT", "/calendar/defaultCalendar?calendarId=" + global, null).statusCode());
        assertEquals(project, defaultCalendar("/calendar?projectId=" + DEMO).get("id").getAsInt());
        assertEquals(global, defaultCalendar("/calendar").get("id").getAsInt());

        // Leaving out calendarId clears the default, and the listings then report defaultCalendar
        // as JSON null.
        assertEquals(200, admin("PUT", "/calendar/defaultCalendar?projectId=" + DEMO, null).statusCode());
        assertEquals(200, admin("PUT", "/calendar/defaultCalendar", null).statusCode());
        assertTrue(json(admin("GET", "/calendar?projectId=" + DEMO, null)).get("defaultCalendar").isJsonNull());
        assertTrue(json(admin("GET", "/calendar", null)).get("defaultCalendar").isJsonNull());
    }

    private static JsonObject defaultCalendar(String path) {
        return json(admin("GET", path, null)).getAsJsonObject("defaultCalendar");
    }

    @Test
    void addsADayOff() {
        int id = create(unique("Demo days off"), DEMO);

        HttpResponse<String> added = addDate(id, "2030-12-25", "Christmas");

        assertEquals(200, added.statusCode(), added.body());
        assertEquals("[2030-12-25=Christmas]", dates(id));
    }

    @Test
    void editsADayOff() {
        int id = create(unique("Demo days off"), DEMO);
        addDate(id, "2030-12-25", "Christmas");
        int dateId = dateId(id, "2030-12-25");

        // Editing a day off can change both its description and its date, so the date moves from
        // 25 to 26 December.
        HttpResponse<String> edited = admin("PUT", "/calendar/" + id + "/calendarDate/" + dateId,
                "{\"id\":" + dateId + ",\"description\":\"Boxing Day\",\"date\":\"2030-12-26\"}");

        assertEquals(200, edited.statusCode(), edited.body());
        assertEquals("[2030-12-26=Boxing Day]", dates(id));

        int other = create(unique("Ops days off"), OPS);
        addDate(other, "2030-01-01", "New Year");
        int otherDateId = dateId(other, "2030-01-01");
        // The date id belongs to the OPS calendar, not the one in the path, so the edit is refused
        // with 400 and the OPS date stays as it was.
        assertEquals(400, admin("PUT", "/calendar/" + id + "/calendarDate/" + otherDateId,
                "{\"id\":" + otherDateId + ",\"description\":\"Moved\",\"date\":\"2030-01-02\"}").statusCode(), "a day off of another calendar");
        assertEquals("[2030-01-01=New Year]", dates(other));
    }

    @Test
    void deletesADayOff() {
        int id = create(unique("Demo days off"), DEMO);
        addDate(id, "2030-12-25", "Christmas");
        addDate(id, "2030-12-26", "Boxing Day");

        // Only the addressed day off is removed; the other date of the same calendar remains.
        assertEquals(200, admin("DELETE", "/calendar/" + id + "/calendarDate/" + dateId(id, "2030-12-25"), null).statusCode());

        assertEquals("[2030-12-26=Boxing Day]", dates(id));
    }

    @Test
    void importsTheDaysOffOfAnIcsFileSentAsTheBody() {
        int id = create(unique("Demo days off"), DEMO);

        // The .ics file is sent as the upload body; the response is the calendar itself, so its id
        // matches, and both events become days off.
        HttpResponse<String> imported = upload("/calendar/" + id + "/import", "admin",
                ics(event("2030-01-01", "New Year"), event("2030-12-25", "Christmas")));

        assertEquals(200, imported.statusCode(), imported.body());
        assertEquals(id, json(imported).get("id").getAsInt());
        assertEquals("[2030-01-01=New Year, 2030-12-25=Christmas]", dates(id));
    }

    @Test
    void checksAnIcsFileAgainstTheDaysOffAlreadyThereWithoutImportingIt() {
        int id = create(unique("Demo days off"), DEMO);
        addDate(id, "2030-01-01", "New Year");

        // The check compares the file's dates with the days off already stored; a date present in
        // both makes the file invalid and is listed in affectedDates.
        JsonObject clash = json(upload("/validations/importIcs/" + id, "admin",
                ics(event("2030-01-01", "New Year's Day"), event("2030-12-25", "Christmas"))));
        JsonObject noClash = json(upload("/validations/importIcs/" + id, "admin", ics(event("2030-12-25", "Christmas"))));

        assertFalse(clash.get("valid").getAsBoolean());
        assertEquals("[\"2030-01-01\"]", clash.get("affectedDates").toString());
        assertTrue(noClash.get("valid").getAsBoolean());
        // Neither check imports anything: the calendar still holds only its original day off.
        assertEquals("[2030-01-01=New Year]", dates(id));
    }
}
