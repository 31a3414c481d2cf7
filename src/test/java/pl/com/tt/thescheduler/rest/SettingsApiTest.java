/*
 * Checks the plug-in's settings, sharing, user and statistics REST resources by calling them
 * through the static helpers of Settings, mostly as "admin" and sometimes as "user", and asserting
 * on the JSON that comes back. Most tests write a value and then read it back, or restore it and
 * read again. Some tests also create scheduled jobs and fired records directly (job, fired,
 * CreatedIssueDao) so they can look for them in the listings. Settings.restoreDefaults is called
 * after every test. The statistics test compares counts taken before and after its own additions.
 */
package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.issue.IssueManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.dao.CreatedIssueDao;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.rest.Settings.DEMO;
import static pl.com.tt.thescheduler.rest.Settings.OPS;
import static pl.com.tt.thescheduler.rest.Settings.flags;
import static pl.com.tt.thescheduler.rest.Settings.fired;
import static pl.com.tt.thescheduler.rest.Settings.get;
import static pl.com.tt.thescheduler.rest.Settings.globals;
import static pl.com.tt.thescheduler.rest.Settings.job;
import static pl.com.tt.thescheduler.rest.Settings.ok;
import static pl.com.tt.thescheduler.rest.Settings.strings;
import static pl.com.tt.thescheduler.rest.Settings.values;

/** One short test a job of the settings, sharing, user and statistics REST resources, as the administrator. */
class SettingsApiTest {

    /**
     * JUnit runs this after every test, including one that failed. Values a test writes therefore
     * go through Settings.restoreDefaults before the next test starts.
     */
    @AfterEach
    void restore() {
        Settings.restoreDefaults();
    }

    // GlobalPropertyResource

    @Test
    void globalPropertiesAreSetAndReadBack() {
        // The three numbers come back in order as maxAmountFutureFireTimes, maxAmountCreatedIssues
        // and maxAmountFailedIssues. The flags pair comes back as the value and editable members
        // of hideScheduledJobInformation.
        ok("POST", "/global/properties", "admin", globals(12, 34, 56, flags(true, true)));

        JsonObject read = get("/global/properties", "admin").getAsJsonObject();
        assertEquals(12, read.get("maxAmountFutureFireTimes").getAsInt());
        assertEquals(34, read.get("maxAmountCreatedIssues").getAsInt());
        assertEquals(56, read.get("maxAmountFailedIssues").getAsInt());
        // Comparing the whole serialized object checks the value and the editable flag together,
        // and also their member order.
        assertEquals("{\"value\":true,\"editable\":true}", read.get("hideScheduledJobInformation").toString());
    }

    @Test
    void restoreNamesTheProjectsItWouldChangeThenResetsGlobalsAndProjects() {
        // The globals and a DEMO project property are both changed first, so the restore preview
        // below has at least one project to name.
        ok("POST", "/global/properties", "admin", globals(7, 7, 7, flags(true, true)));
        ok("POST", "/project/" + DEMO + "/properties", "admin",
                "{\"hideInaccessibleSI\":true,\"hideSIInfoInIssueDetails\":true,\"enableWorkflowSIInCalendarDayOff\":false}");
        // GET on the restore path only previews the change. It answers with the keys of the
        // projects a restore would reset, and DEMO must be among them.
        assertTrue(strings(get("/global/restore", "admin")).contains("DEMO"));

        // POST runs the restore and answers with the restored globals. 500 is the amount expected
        // after a reset, and hideInaccessibleSI comes back as true but not editable. After this,
        // the preview list is empty because no project differs any more.
        JsonObject restored = ok("POST", "/global/restore", "admin", null).getAsJsonObject();
        assertEquals(500, restored.get("maxAmountCreatedIssues").getAsInt());
        assertEquals("{\"value\":true,\"editable\":false}", restored.get("hideInaccessibleSI").toString());
        assertEquals(List.of(), strings(get("/global/restore", "admin")));
    }

    @Test
    void globalDefaultShareIsStoredByRoleNameAndTheRolesAreListed() {
        // The role listing is compared with equals, so the test also fixes the order
        // Administrators, Developers, Users.
        assertEquals(List.of("Administrators", "Developers", "Users"), values(get("/global/share/roles", "admin"), "name"));
        // The finally block stores an empty share even when an assertion fails, so the stored
        // default share is cleared after the test either way.
        try {
            // Roles and groups are sent by name and users by key. The answer reports the user
            // "user" by its display name "Plain User", and reports everyone as false because the
            // request does not send it.
            ok("PUT", "/global/share", "admin",
                    "{\"lead\":true,\"roles\":[\"Developers\"],\"users\":[{\"key\":\"user\"}],\"groups\":[\"jira-software-users\"]}");

            JsonObject share = get("/global/share", "admin").getAsJsonObject();
            assertTrue(share.get("lead").getAsBoolean());
            assertFalse(share.get("everyone").getAsBoolean());
            assertEquals(List.of("Developers"), strings(share.get("roles")));
            assertEquals(List.of("Plain User"), values(share.get("users"), "displayName"));
            assertEquals(List.of("jira-software-users"), strings(share.get("groups")));
        } finally {
            ok("PUT", "/global/share", "admin", "{}");
        }
    }

    @Test
    void shareSettingsEditableFlagIsStored() {
        // This flag has its own POST path, yet it is read back as a member of the general
        // properties object.
        ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":true}");
        assertTrue(get("/global/properties", "admin").getAsJsonObject().get("shareSettingsEditable").getAsBoolean());
    }

    @Test
    void clonePrefixAndHostConfigurationAreReadByAnyUser() {
        // Both reads are done as "user", not "admin", which shows these two paths need no
        // administrator rights.
        assertEquals("CLONE -", get("/global/clone-prefix", "user").getAsJsonObject().get("clonePrefix").getAsString());
        assertTrue(get("/global/jira-config", "user").getAsJsonObject().get("issueLinkingEnableInJira").getAsBoolean());
    }

    // ProjectResource

    @Test
    void projectsAreListedForTheUserAndForAdministrators() {
        // containsAll is used instead of equality, so any further projects in the listing do not
        // fail the test.
        assertTrue(values(get("/project", "admin"), "key").containsAll(List.of("DEMO", "OPS")));
        assertTrue(values(get("/project/jira-or-project-admin", "admin"), "key").containsAll(List.of("DEMO", "OPS")));
    }

    @Test
    void createdIssuesOfAProjectAreListedNewestFirstAndSinceADate() {
        ScheduledJob job = job(DEMO, "admin", false);
        // fired returns the id of the record it stores, using the given fire time. The two records
        // are ten days apart.
        int older = fired(job, "2001-01-10T10:00:00Z", null);
        int newer = fired(job, "2001-01-20T10:00:00Z", null);

        // A limit of 500 keeps both records in the answer. The check asserts that the newer id is
        // present and has a lower index than the older one. The list is used as the failure
        // message.
        List<String> all = values(get("/project/created-issues?projectId=" + DEMO + "&limit=500", "admin")
                .getAsJsonObject().get("entries"), "id");
        assertTrue(all.indexOf(String.valueOf(newer)) >= 0 && all.indexOf(String.valueOf(newer)) < all.indexOf(String.valueOf(older)), all.toString());
        // Without projectId the listing covers all projects, and it still contains the DEMO
        // record.
        assertTrue(values(get("/project/created-issues?limit=500", "admin").getAsJsonObject().get("entries"), "id")
                .contains(String.valueOf(older)));

        // The date 2001-01-15 falls between the fire times of the 10th and the 20th. So only the
        // newer record is at or after it, and two records stay under any limit, which is why
        // limitReached is false.
        JsonObject since = get("/project/created-issues/limit?projectId=" + DEMO + "&date=2001-01-15", "admin").getAsJsonObject();
        List<String> ids = values(since.get("entries"), "id");
        assertTrue(ids.contains(String.valueOf(newer)) && !ids.contains(String.valueOf(older)), ids.toString());
        assertFalse(since.get("limitReached").getAsBoolean());
        // The cross-project variant of the date query names entries by their job, so the test
        // looks for the job's name.
        assertTrue(values(get("/project/created-issues/limit?date=2001-01-15", "admin").getAsJsonObject().get("entries"), "scheduledJobName")
                .contains(job.getName()));
    }

    @Test
    void projectPropertiesAreSetReadAndRestoredFromTheGlobalValues() {
        // The globals are set to flags(false, true). After the project restore below, all three
        // project values read false, which tells them apart from the true values posted for DEMO.
        ok("POST", "/global/properties", "admin", globals(500, 500, 500, flags(false, true)));
        ok("POST", "/project/" + DEMO + "/properties", "admin",
                "{\"hideInaccessibleSI\":true,\"hideSIInfoInIssueDetails\":true,\"enableWorkflowSIInCalendarDayOff\":true}");

        JsonObject read = get("/project/" + DEMO + "/properties", "admin").getAsJsonObject();
        assertTrue(read.get("hideSIInfoInIssueDetails").getAsBoolean() && read.get("enableWorkflowSIInCalendarDayOff").getAsBoolean());
        assertTrue(read.get("hideSIInfoInIssueDetailsEditable").getAsBoolean());
        // The project read also carries the default columns, and nameColumn is one of them.
        assertTrue(strings(read.get("projectDefaultColumns")).contains("nameColumn"));

        JsonObject restored = ok("POST", "/project/" + DEMO + "/restore", "admin", null).getAsJsonObject();
        assertFalse(restored.get("hideInaccessibleSI").getAsBoolean() || restored.get("hideSIInfoInIssueDetails").getAsBoolean()
                || restored.get("enableWorkflowSIInCalendarDayOff").getAsBoolean(), restored.toString());
    }

    @Test
    void defaultColumnsAreSetReadAndRestored() {
        // The current defaults are kept as a string so the restore answer can be compared with
        // them at the end.
        String defaults = get("/project/" + DEMO + "/default-columns", "admin").toString();
        // The request names the list projectDefaultColumns, but both the answer and the later read
        // name it columns.
        assertEquals("{\"columns\":[\"nameColumn\",\"stateColumn\"]}",
                ok("POST", "/project/" + DEMO + "/default-columns", "admin", "{\"projectDefaultColumns\":[\"nameColumn\",\"stateColumn\"]}").toString());
        assertEquals("{\"columns\":[\"nameColumn\",\"stateColumn\"]}", get("/project/" + DEMO + "/default-columns", "admin").toString());

        assertEquals(defaults, ok("POST", "/project/" + DEMO + "/default-columns/restore", "admin", null).toString());
    }

    @Test
    void defaultExportFileNameCarriesTheDate() {
        String name = get("/project/default-name-export-file", "admin").getAsJsonObject().get("projectDefaultNameExportFile").getAsString();
        // The name must be SchedulerExport_ followed by a yyyy-MM-dd-shaped date and .xml. The
        // name is used as the failure message.
        assertTrue(name.matches("SchedulerExport_\\d{4}-\\d{2}-\\d{2}\\.xml"), name);
    }

    @Test
    void projectsHoldingScheduledIssuesAreListed() {
        // Creating a job in OPS is enough for OPS to appear in the list of projects that hold
        // scheduled issues.
        job(OPS, "admin", false);
        assertTrue(values(get("/project/containing-si", "admin"), "key").contains("OPS"));
    }

    @Test
    void projectDefaultShareIsEditedReadAndRestoredToTheGlobalDefault() {
        ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":true}");
        // The project share is replaced with everyone=true and the single role Users.
        ok("PUT", "/project/" + OPS + "/share", "admin", "{\"everyone\":true,\"roles\":[\"Users\"],\"users\":[],\"groups\":[]}");

        JsonObject share = get("/project/" + OPS + "/share", "admin").getAsJsonObject();
        assertTrue(share.get("everyone").getAsBoolean());
        assertEquals(List.of("Users"), strings(share.get("roles")));

        // A restore resets OPS to the global default, which has everyone false and no roles. The
        // last assertion compares the restore answer with a fresh read, so the reset must be
        // stored and not only returned.
        JsonObject restored = ok("POST", "/project/" + OPS + "/share/restore", "admin", null).getAsJsonObject();
        assertFalse(restored.get("everyone").getAsBoolean());
        assertEquals(List.of(), strings(restored.get("roles")));
        assertEquals(restored, get("/project/" + OPS + "/share", "admin"));
    }

    // UserResource

    @Test
    void usersWithCreatePermissionAndPluginAccessAreListed() {
        // For DEMO only admin is listed; "user" does not appear.
        assertEquals(List.of("admin"), values(get("/users?projectId=" + DEMO, "admin"), "userKey"));
    }

    @Test
    void currentUserPermissionsAreReported() {
        // The job is created by "user" and the permissions are asked for as "admin". The expected
        // answer still has admin, projectAdmin and owner all set to true.
        ScheduledJob job = job(DEMO, "user", false);
        assertEquals("{\"admin\":true,\"projectAdmin\":true,\"owner\":true}",
                get("/users/permissions?projectId=" + DEMO + "&issueId=" + job.getId(), "admin").toString());
    }

    @Test
    void userColumnPreferencesAreSetAndRead() {
        // The columns are posted with a projectId but read back without one, and the same list is
        // returned.
        assertEquals("{\"columns\":[\"nameColumn\"]}",
                ok("POST", "/users/properties/columns?projectId=" + DEMO, "admin", "{\"columns\":[\"nameColumn\"]}").toString());
        assertEquals("{\"columns\":[\"nameColumn\"]}", get("/users/properties/columns", "admin").toString());
    }

    @Test
    void userTimeZoneIsTheUsersOwn() {
        // The user's zone is CET. The regex accepts both +01:00 and +02:00, so the check holds
        // whether or not daylight saving is in effect. Admin's zone is shown as plain UTC.
        assertTrue(get("/users/user-timezone", "user").getAsJsonObject().get("fieldHtml").getAsString().matches("CET \\(UTC\\+0[12]:00\\)"));
        assertEquals("UTC (UTC+00:00)", get("/users/user-timezone", "admin").getAsJsonObject().get("fieldHtml").getAsString());
    }

    // StatisticsResource

    @Test
    void statisticsCountPerProjectAndInTotal() {
        // A snapshot is taken first, and every check below compares differences. Records left by
        // other tests therefore do not change the outcome.
        JsonObject before = get("/statistics", "admin").getAsJsonObject();
        ScheduledJob job = job(OPS, "admin", false);
        // An existing OPS issue is used as the created issue. The fired record gets its id, and
        // the DAO row links the issue to that record.
        long issueId = TestHost.bean(IssueManager.class).getIssueObject("OPS-1").getId();
        TestHost.bean(CreatedIssueDao.class).create(issueId, fired(job, "2001-02-01T10:00:00Z", issueId));

        JsonObject after = get("/statistics", "admin").getAsJsonObject();
        assertEquals(1, after.get("totalScheduledIssuesAmount").getAsInt() - before.get("totalScheduledIssuesAmount").getAsInt());
        assertEquals(1, after.get("totalIssuesCreatedBySchedulerAmount").getAsInt() - before.get("totalIssuesCreatedBySchedulerAmount").getAsInt());
        JsonObject ops = project(after, "OPS");
        assertEquals(1, ops.get("scheduledIssuesAmount").getAsInt() - project(before, "OPS").get("scheduledIssuesAmount").getAsInt());
        assertEquals(1, ops.get("issuesCreatedBySchedulerAmount").getAsInt() - project(before, "OPS").get("issuesCreatedBySchedulerAmount").getAsInt());
        // The percentage should equal 100 × created ÷ numberOfIssues, with a 1e-9 tolerance. For
        // example, 3 created out of 12 issues gives 25.0.
        assertEquals(100.0 * ops.get("issuesCreatedBySchedulerAmount").getAsInt() / ops.get("numberOfIssues").getAsLong(),
                ops.get("percentageOfSIs").getAsDouble(), 1e-9);
    }

    /**
     * Finds a project's entry by scanning the projects array of a statistics answer. The first
     * entry whose projectKey equals the key is returned. If none matches, it throws an
     * AssertionError that includes the whole answer, so the test fails and shows the data.
     */
    private static JsonObject project(JsonObject statistics, String key) {
        for (JsonElement project : statistics.getAsJsonArray("projects")) {
            if (key.equals(project.getAsJsonObject().get("projectKey").getAsString())) {
                return project.getAsJsonObject();
            }
        }
        throw new AssertionError(key + " not in " + statistics);
    }
}
