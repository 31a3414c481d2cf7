/*
 * Round-trips scheduled issues through the plug-in's XML export and import REST calls, and checks
 * how broken files and repeated names are handled. The first test loads a backup resource, stamps
 * a unique name into it, and imports it into project 10001. It then compares the export with the
 * file after tight has removed the whitespace between tags. element cuts one ScheduledIssueElement
 * out of an export by name, so each test compares only its own scheduled issue while others share
 * the project. The schema test builds one valid file, breaks it one way at a time, and expects
 * listing to answer 400, import to answer 500, and nothing to be stored.
 */
package pl.com.tt.thescheduler.hostcalls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** XML export and import of projects' scheduled issues through ProjectResource, against the shipped schema. */
class XmlExportImportTest {
    /**
     * The listing call returns NOT_VALID inside a JSON error body; the import answer only has to
     * contain INTERNAL.
     */
    private static final String NOT_VALID = "The import file is empty or is not a valid export file.";
    private static final String INTERNAL = "The export or import failed because of an internal error.";

    @Test
    void exportedProjectsImportAgainWithTheirScheduledIssues() throws IOException {
        String name = "Round trip " + System.nanoTime();
        // @NAME@ in the resource is replaced so each run's scheduled issue has a name of its own.
        String file = resource("/hostcalls/backup.xml").replace("@NAME@", name);

        HttpResponse<String> projects = Backups.projectsIn(file);
        assertEquals(200, projects.statusCode(), projects.body());
        // Listing the projects in the file finds OPS before anything is imported.
        assertTrue(projects.body().contains("\"key\":\"OPS\""), projects.body());
        HttpResponse<String> imported = Backups.importProjects(file, 10001);
        assertEquals(200, imported.statusCode(), imported.body());
        // A user, a group and a role the host lacks are reported as ignored instead of failing the
        // import; no duplicate is reported because the name is new.
        assertEquals("{\"duplicatedScheduledIssue\":[],\"ignoredUsers\":[\"ghost\"],\"ignoredGroups\":[\"no-such-group\"],"
                + "\"ignoredRoles\":[\"No such role\"]}", imported.body());

        // What the file holds comes out of the export as it went in, less the share entries nobody has.
        String expected = tight(file).replace(", no-such-group", "").replace(", ghost", "").replace(", No such role", "");
        String exportFile = Backups.export(10001);
        String exported = element(exportFile, name);
        // Up to the first TriggerElement the exported element must match the file exactly; the
        // child elements after that are checked by containment below, not by position.
        assertTrue(exported.startsWith(expected.substring(expected.indexOf("<ScheduledIssueElement>"), expected.indexOf("<TriggerElement>"))), exported);
        // The backreference \1 makes each match end at the closing tag of the same child type, and
        // .*? stops at the first one.
        Matcher children = Pattern.compile("<(TriggerElement|FieldElement|ParamElement|SharedSIElement|SISubtaskElement)>.*?</\\1>").matcher(expected);
        int count = 0;
        while (children.find()) {
            assertTrue(exported.contains(children.group()), children.group() + " not in " + exported);
            count++;
        }
        // The resource holds ten such children, so a lower count means the pattern missed some.
        assertEquals(10, count);

        // Imported where the project no longer has it (as into another host), the exported file gives it back whole.
        int id = Backups.job(name).getId();
        // The job is unscheduled and its scheduled issue deleted, so project 10001 no longer holds
        // the name when the exported file comes back.
        TestHost.bean(JobScheduler.class).unScheduleJob(id);
        TestHost.bean(ScheduledJobService.class).delete(id);
        HttpResponse<String> reimported = Backups.importProjects(exportFile, 10001);
        assertEquals(200, reimported.statusCode(), reimported.body());
        // The name is absent from the answer, so it is not counted as a duplicate this time.
        assertTrue(!reimported.body().contains(name), reimported.body());
        // Exporting again yields the same element, so an export can be imported with nothing lost.
        assertEquals(exported, element(Backups.export(10001), name));
    }

    @Test
    void aFileThatBreaksTheSchemaIsRefusedWithTheCodesMessage() {
        String name = "Broken " + System.nanoTime();
        // Each broken variant changes the valid file in exactly one place, and nothing else
        // differs.
        String valid = Backups.backup(Backups.scheduledIssue(name, 10001, "admin", "", ""));
        String[] broken = {
                valid.replace(" xmlns=\"" + Backups.NAMESPACE + "\"", ""),                        // not in the schema's namespace
                valid.replace("<BackupVersion>2.0</BackupVersion>", ""),                             // a required element left out
                valid.replace("<projectId>10001</projectId>", "<projectId>OPS</projectId>"),         // a number that is not one
                valid.replace("<disabled>false</disabled><increasePriority>false</increasePriority>",
                        "<increasePriority>false</increasePriority><disabled>false</disabled>"),     // out of order
                valid.replace("<sharedRoles></sharedRoles>", "<sharedRoles></sharedRoles><sharedTo>all</sharedTo>"), // unknown
                "not XML at all"};
        for (String file : broken) {
            HttpResponse<String> listed = Backups.projectsIn(file);
            // Listing the projects of a bad file is a 400 with NOT_VALID, while importing the same
            // file is a 500 with INTERNAL.
            assertEquals(400, listed.statusCode(), file);
            assertEquals("{\"errorMessages\":[\"" + NOT_VALID + "\"],\"errors\":{}}", listed.body());
            HttpResponse<String> imported = Backups.importProjects(file, 10001);
            assertEquals(500, imported.statusCode(), file);
            assertTrue(imported.body().contains(INTERNAL), imported.body());
        }
        // None of the broken files stored anything, and the unchanged valid file then imports
        // once.
        assertEquals(0, Backups.jobs(name).size());
        assertEquals(200, Backups.importProjects(valid, 10001).statusCode());
        assertEquals(1, Backups.jobs(name).size());
    }

    @Test
    void importSkipsTheScheduledIssuesTheProjectHasByNameAndTheProjectsNotChosen() {
        String name = "Twice " + System.nanoTime();
        // The first import puts the name into OPS, so the second import meets it there.
        String first = Backups.backup(Backups.scheduledIssue(name, 10001, "admin", "", ""));
        assertEquals(200, Backups.importProjects(first, 10001).statusCode());

        // Again into OPS, which has it now; the same name in DEMO is another scheduled issue; OPS only is chosen for the third.
        String second = Backups.backup(Backups.scheduledIssue(name, 10001, "admin", "", Backups.param("summary", "changed")),
                Backups.scheduledIssue(name, 10000, "admin", "", ""),
                Backups.scheduledIssue(name + " new", 10001, "admin", "", ""),
                Backups.scheduledIssue(name + " elsewhere", 10000, "admin", "", ""));
        // Projects 10001 and 10000 are both chosen for this import.
        HttpResponse<String> imported = Backups.importProjects(second, 10001, 10000);
        assertEquals(200, imported.statusCode(), imported.body());
        JsonObject result = JsonParser.parseString(imported.body()).getAsJsonObject();
        // Only the OPS copy is reported, as OPS already holds that name; the DEMO copy of the same
        // name is imported.
        assertEquals("[\"" + name + "\"]", result.get("duplicatedScheduledIssue").toString());
        // The name exists once in each project, so the changed OPS copy did not add a second
        // scheduled issue.
        assertEquals(Set.of(10000L, 10001L), Backups.jobs(name).stream().map(ScheduledJob::getProjectId).collect(Collectors.toSet()));
        assertEquals(1, Backups.jobs(name + " new").size());
        assertEquals(1, Backups.jobs(name + " elsewhere").size());

        // Only 10001 is chosen, so the scheduled issue for 10000 is skipped and the call still
        // answers 200.
        HttpResponse<String> onlyOps = Backups.importProjects(Backups.backup(Backups.scheduledIssue(name + " not chosen", 10000, "admin", "", "")), 10001);
        assertEquals(200, onlyOps.statusCode(), onlyOps.body());
        assertEquals(0, Backups.jobs(name + " not chosen").size());
    }

    /** The ScheduledIssueElement with that name in an export file, without the white space between elements. */
    private static String element(String file, String name) {
        String tight = tight(file);
        // at > 0 requires the name to be found after the start of the file.
        int at = tight.indexOf("<name>" + name + "</name>");
        assertTrue(at > 0, name + " not in " + file);
        // lastIndexOf from the name finds the start of the element that holds it, and indexOf from
        // the name finds that element's end.
        int start = tight.lastIndexOf("<ScheduledIssueElement>", at);
        return tight.substring(start, tight.indexOf("</ScheduledIssueElement>", at) + "</ScheduledIssueElement>".length());
    }

    private static String tight(String xml) {
        // Only whitespace between a closing and an opening angle bracket goes, e.g. "<a>\n  <b>"
        // becomes "<a><b>"; text inside elements stays as it is.
        return xml.replaceAll(">\\s+<", "><");
    }

    private static String resource(String path) throws IOException {
        // try-with-resources closes the stream; a path not on the classpath makes
        // getResourceAsStream return null, and readAllBytes then throws.
        try (InputStream in = XmlExportImportTest.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
