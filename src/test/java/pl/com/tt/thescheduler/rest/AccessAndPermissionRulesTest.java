/*
 * Checks who may use the plug-in and who may act on scheduled jobs, calling the REST resources as
 * the seeded users admin and user. Tests change the stored access list through Settings.allow. The
 * list read before each test is written back after it, and Settings.restoreDefaults resets the
 * global, share and column settings, so tests do not see each other's changes. statuses runs a
 * list of calls and keeps only the distinct status codes, so an answer such as [403] means every
 * call got that status. Scheduled jobs and fire-history entries are stored straight through the
 * plug-in's beans to set up the owner and statistics checks.
 */
package pl.com.tt.thescheduler.rest;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.ScheduledJob;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.rest.Settings.DEMO;
import static pl.com.tt.thescheduler.rest.Settings.DEVELOPERS;
import static pl.com.tt.thescheduler.rest.Settings.OPS;
import static pl.com.tt.thescheduler.rest.Settings.access;
import static pl.com.tt.thescheduler.rest.Settings.allow;
import static pl.com.tt.thescheduler.rest.Settings.fired;
import static pl.com.tt.thescheduler.rest.Settings.flags;
import static pl.com.tt.thescheduler.rest.Settings.get;
import static pl.com.tt.thescheduler.rest.Settings.globals;
import static pl.com.tt.thescheduler.rest.Settings.job;
import static pl.com.tt.thescheduler.rest.Settings.ok;
import static pl.com.tt.thescheduler.rest.Settings.status;
import static pl.com.tt.thescheduler.rest.Settings.strings;
import static pl.com.tt.thescheduler.rest.Settings.values;

/**
 * Who may use the plug-in (AccessManagerService), who may act on a scheduled job (PermissionService), and the
 * permission and validation checks of the settings, user and statistics resources.
 */
class AccessAndPermissionRulesTest {
    /** Calls behind the plug-in access check of a project ({id} stands for it). */
    private static final List<String> PLUGIN_ACCESS_CALLS = List.of(
            "GET /users?projectId={id}", "GET /users/permissions?projectId={id}",
            "GET /users/properties/columns?projectId={id}", "POST /users/properties/columns?projectId={id}",
            "GET /project/{id}/default-columns", "POST /project/{id}/default-columns/restore",
            "GET /project/created-issues?projectId={id}&limit=5", "GET /project/created-issues/limit?projectId={id}&date=2001-01-01");

    /**
     * The access list from before the test, written back by restore.
     */
    private AccessManagerModel saved;

    @BeforeEach
    void keepAccessList() {
        saved = access().getAccessManager();
    }

    @AfterEach
    void restore() {
        // The access list is put back before the other settings are reset.
        access().update(saved);
        Settings.restoreDefaults();
    }

    @Test
    void launchSeedsTheAccessListOnceWithAdministratorsAndLeads() {
        // saved is the list seeded at launch: the lead flag, the jira-administrators group and
        // role 10002.
        assertTrue(saved.isLead());
        assertEquals(List.of("jira-administrators"), saved.getGroups().stream().map(g -> g.getGroupName()).collect(Collectors.toList()));
        assertEquals(List.of(10002L), saved.getRoles().stream().map(r -> r.getRoleId()).collect(Collectors.toList()));

        allow(false, List.of(), List.of("user"), List.of());
        // Run again after the list was replaced, initializeAccessTab keeps the replaced list
        // instead of seeding the defaults once more.
        access().initializeAccessTab();
        AccessManagerModel kept = access().getAccessManager();
        assertFalse(kept.isLead());
        assertEquals(List.of("user"), kept.getUsers().stream().map(u -> u.getUserKey()).collect(Collectors.toList()));
        assertTrue(kept.getGroups().isEmpty() && kept.getRoles().isEmpty());
    }

    @Test
    void plainUserOutsideTheAccessListIsRefusedAndListedUserGetsTheData() {
        // Outside the list, user is refused on every project call and sees no projects, and
        // admin's list of DEMO users leaves user out.
        assertEquals(List.of(403), statuses("user", DEMO));
        assertEquals(List.of(), values(get("/project", "user"), "key"));
        assertFalse(values(get("/users?projectId=" + DEMO, "admin"), "userKey").contains("user"));

        allow(false, List.of(), List.of("user"), List.of());
        // Once listed by user key, user passes every project call and sees both projects.
        assertEquals(List.of(200), statuses("user", DEMO));
        assertTrue(values(get("/project", "user"), "key").containsAll(List.of("DEMO", "OPS")));
        assertTrue(values(get("/users?projectId=" + DEMO, "user"), "userKey").containsAll(List.of("user")));
    }

    @Test
    void groupsOpenTheirMembersEveryProject() {
        allow(false, List.of(), List.of(), List.of("jira-administrators"));
        // Opening only the administrators' group still leaves user out of OPS.
        assertEquals(List.of(403), statuses("user", OPS));

        // jira-software-users holds every seeded user: the way to let everyone in
        allow(false, List.of(), List.of(), List.of("jira-software-users"));
        assertEquals(List.of(200), statuses("user", DEMO));
        assertEquals(List.of(200), statuses("user", OPS));
        // Both seeded users are listed for OPS, sorted because the order of the answer is not
        // fixed.
        assertEquals(List.of("admin", "user"), values(get("/users?projectId=" + OPS, "user"), "userKey").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void rolesOpenOnlyTheProjectsWhereTheUserPlaysThem() {
        // DEVELOPERS is passed as a role id, so only projects where user plays that role open.
        allow(false, List.of(DEVELOPERS), List.of(), List.of());
        assertEquals(List.of(200), statuses("user", DEMO));
        assertEquals(List.of(403), statuses("user", OPS));
        assertEquals(List.of("DEMO"), values(get("/project", "user"), "key"));
        // Asking with userKey=user, admin gets the projects open to user, not its own.
        assertEquals(List.of("DEMO"), values(get("/project?userKey=user", "admin"), "key"));
    }

    @Test
    void leadFlagOpensTheProjectToItsLeadOnly() {
        allow(true, List.of(), List.of(), List.of());
        // With only the lead flag on, admin passes on DEMO and user does not.
        assertTrue(access().hasPluginAccessPermission("admin", "DEMO"));
        assertFalse(access().hasPluginAccessPermission("user", "DEMO"));
        assertEquals(List.of("admin"), values(get("/users?projectId=" + DEMO, "admin"), "userKey"));

        allow(false, List.of(), List.of(), List.of());
        assertFalse(access().hasPluginAccessPermission("admin", "DEMO"));
        // An empty list with the lead flag off opens DEMO to nobody, admin included, so no DEMO
        // user is listed.
        assertEquals(List.of(), values(get("/users?projectId=" + DEMO, "admin"), "userKey"));
        // A null user, an unknown user and an unknown project key are each refused with false.
        assertAll(() -> assertFalse(access().hasPluginAccessPermission(null, "DEMO")),
                () -> assertFalse(access().hasPluginAccessPermission("nobody", "DEMO")),
                () -> assertFalse(access().hasPluginAccessPermission("admin", "NOPE")));
    }

    @Test
    void administratorCallsRefuseThePlainUserBeforeReadingTheBody() {
        // user is on the access list, so every 403 below comes from the administrator check and
        // not from plug-in access.
        allow(false, List.of(), List.of("user"), List.of());
        List<String> calls = List.of("GET /statistics", "GET /global/share", "GET /global/share/roles", "PUT /global/share",
                "GET /global/restore", "POST /global/restore", "POST /global/properties", "POST /global/properties/share",
                "GET /project/containing-si", "GET /project/default-name-export-file",
                "GET /project/created-issues?limit=5", "GET /project/created-issues/limit?date=2001-01-01",
                "GET /users/properties/columns", "POST /users/properties/columns",
                "GET /project/{id}/properties", "POST /project/{id}/properties", "POST /project/{id}/restore",
                "POST /project/{id}/default-columns", "GET /project/{id}/share", "PUT /project/{id}/share", "POST /project/{id}/share/restore");
        // a missing body fails every validator, yet the permission answers first
        assertEquals(List.of(403), statuses(calls, "user", DEMO, "null"));
        // The projects user may administer come back as an empty list rather than a refusal.
        assertEquals(List.of(), values(get("/project/jira-or-project-admin", "user"), "key"));

        // an unknown project is reported before the permission
        assertEquals(400, status("GET", "/project/99999/share", "user", null));
        // A projectId that is unknown or missing is a 400 even for admin.
        assertEquals(400, status("GET", "/users?projectId=99999", "admin", null));
        assertEquals(400, status("GET", "/users", "admin", null));
        // An unknown userKey is refused with 403, not 400.
        assertEquals(403, status("GET", "/project?userKey=nobody", "admin", null));
    }

    @Test
    void globalPropertiesAreCheckedAndNothingIsStoredWhenOneIsWrong() {
        // 0 future fire times and 9999 created issues are accepted; the loop below refuses -1 and
        // 10000.
        ok("POST", "/global/properties", "admin", globals(0, 9999, 1, flags(false, false)));
        JsonObject stored = get("/global/properties", "admin").getAsJsonObject();
        assertEquals(0, stored.get("maxAmountFutureFireTimes").getAsInt());
        assertEquals(9999, stored.get("maxAmountCreatedIssues").getAsInt());

        // The wrong bodies are a negative limit, a created-issues limit of 10000, flags without
        // editable and without hideScheduledJobInformation, and a null body.
        for (String wrong : List.of(globals(-1, 5, 5, flags(true, true)), globals(5, 10000, 5, flags(true, true)),
                globals(5, 5, 5, "\"enabledWorkflow\":{\"value\":true},\"hideInaccessibleSI\":{\"value\":true}"), "null")) {
            assertEquals(400, status("POST", "/global/properties", "admin", wrong), wrong);
        }
        // The stored properties are unchanged after the refused posts, so one wrong value stores
        // nothing.
        assertEquals(stored, get("/global/properties", "admin"));
        assertEquals(400, status("POST", "/global/properties/share", "admin", "null"));
        assertEquals(400, status("PUT", "/global/share", "admin", "null"));
    }

    @Test
    void projectValuesCountOnlyWhileTheGlobalValueIsEditable() {
        ok("POST", "/project/" + DEMO + "/properties", "admin",
                "{\"hideInaccessibleSI\":false,\"hideSIInfoInIssueDetails\":true,\"enableWorkflowSIInCalendarDayOff\":true}");
        // The read shows the opposite of what was posted: while the global flags are not editable,
        // the project's own values are not used.
        JsonObject fixed = get("/project/" + DEMO + "/properties", "admin").getAsJsonObject();
        assertTrue(fixed.get("hideInaccessibleSI").getAsBoolean());
        assertFalse(fixed.get("hideSIInfoInIssueDetails").getAsBoolean());

        // Making the global flags editable lets the stored project values show through.
        ok("POST", "/global/properties", "admin", globals(500, 500, 500, flags(true, true)));
        JsonObject editable = get("/project/" + DEMO + "/properties", "admin").getAsJsonObject();
        assertFalse(editable.get("hideInaccessibleSI").getAsBoolean());
        assertTrue(editable.get("hideSIInfoInIssueDetails").getAsBoolean());
    }

    @Test
    void projectShareIsEditableAndUsedOnlyWhileTheGlobalFlagAllowsIt() {
        String everyone = "{\"everyone\":true,\"roles\":[],\"users\":[],\"groups\":[]}";
        try {
            // With a lead-only global share and project shares not editable, both OPS share calls
            // are refused.
            ok("PUT", "/global/share", "admin", "{\"lead\":true}");
            assertEquals(400, status("PUT", "/project/" + OPS + "/share", "admin", everyone));
            assertEquals(400, status("POST", "/project/" + OPS + "/share/restore", "admin", null));

            // Only shareSettingsEditable is taken from this body; the stored created-issues limit
            // stays 500.
            ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":true,\"maxAmountCreatedIssues\":3}");
            assertEquals(500, get("/global/properties", "admin").getAsJsonObject().get("maxAmountCreatedIssues").getAsInt());
            // A null body is refused even once the share is editable.
            assertEquals(400, status("PUT", "/project/" + OPS + "/share", "admin", "null"));
            ok("PUT", "/project/" + OPS + "/share", "admin", everyone);
            assertTrue(get("/project/" + OPS + "/share", "admin").getAsJsonObject().get("everyone").getAsBoolean());

            // With the flag off again, the OPS share read is the global lead-only one, not the
            // everyone share stored earlier.
            ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":false}");
            JsonObject used = get("/project/" + OPS + "/share", "admin").getAsJsonObject();
            assertFalse(used.get("everyone").getAsBoolean());
            assertTrue(used.get("lead").getAsBoolean());
        } finally {
            // These steps run even when an assertion fails, putting back the global share, the
            // flag and the OPS share, which restoreDefaults does not reset.
            ok("PUT", "/global/share", "admin", "{}");
            ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":true}");
            ok("POST", "/project/" + OPS + "/share/restore", "admin", null);
        }
    }

    @Test
    void createdIssuesAreCappedHiddenWhenNotSharedAndCountedFromMidnightInTheUsersZone() {
        allow(false, List.of(), List.of("user"), List.of());
        // One job is shared with everyone and one with nobody, and each gets one run; late, at
        // 23:30Z, falls before UTC midnight of 2002-03-05.
        ScheduledJob shared = job(DEMO, "admin", true);
        ScheduledJob hidden = job(DEMO, "admin", false);
        int late = fired(shared, "2002-03-04T23:30:00Z", null);
        int hiddenRun = fired(hidden, "2002-03-05T10:00:00Z", null);

        // user's zone is Europe/Warsaw (UTC+1 in March): 2002-03-05 starts at 2002-03-04T23:00Z
        String since = "/project/created-issues/limit?projectId=" + DEMO + "&date=2002-03-05";
        // user gets the shared late run but not the hidden one; admin does not get the late run
        // yet does get the hidden one.
        List<String> forUser = values(get(since, "user").getAsJsonObject().get("entries"), "id");
        assertTrue(forUser.contains(String.valueOf(late)) && !forUser.contains(String.valueOf(hiddenRun)), forUser.toString());
        List<String> forAdmin = values(get(since, "admin").getAsJsonObject().get("entries"), "id");
        assertTrue(!forAdmin.contains(String.valueOf(late)) && forAdmin.contains(String.valueOf(hiddenRun)), forAdmin.toString());
        // The plain list without a date also hides the unshared run from user.
        assertFalse(values(get("/project/created-issues?projectId=" + DEMO + "&limit=500", "user").getAsJsonObject().get("entries"), "id")
                .contains(String.valueOf(hiddenRun)));

        // With the created-issues limit at 1, both lists hold one entry, and the dated one sets
        // limitReached to show it was cut.
        ok("POST", "/global/properties", "admin", globals(500, 1, 500, flags(true, false)));
        assertEquals(1, get("/project/created-issues?projectId=" + DEMO + "&limit=10", "admin").getAsJsonObject().getAsJsonArray("entries").size());
        JsonObject capped = get("/project/created-issues/limit?projectId=" + DEMO + "&date=2002-01-01", "admin").getAsJsonObject();
        assertEquals(1, capped.getAsJsonArray("entries").size());
        assertTrue(capped.get("limitReached").getAsBoolean());
    }

    @Test
    void ownerFlagNeedsCreatorOrAdministratorOfEveryListedJob() {
        allow(false, List.of(), List.of("user"), List.of());
        ScheduledJob ownJob = job(DEMO, "user", false);
        ScheduledJob othersJob = job(DEMO, "admin", true);
        String path = "/users/permissions?projectId=" + DEMO + "&issueId=" + ownJob.getId();

        // owner is true for user only when user created each job listed by issueId.
        assertEquals("{\"admin\":false,\"projectAdmin\":false,\"owner\":true}", get(path, "user").toString());
        // With the other job added, one listed job is not user's, so owner turns false.
        assertEquals("{\"admin\":false,\"projectAdmin\":false,\"owner\":false}", get(path + "&issueId=" + othersJob.getId(), "user").toString());
        // admin gets owner and admin true for a job it created, even with no projectId given.
        assertEquals("{\"admin\":true,\"projectAdmin\":false,\"owner\":true}", get("/users/permissions?issueId=" + othersJob.getId(), "admin").toString());
        // An unknown job id is a 400.
        assertEquals(400, status("GET", path + "&issueId=999999", "user", null));
    }

    @Test
    void columnPreferencesBelongToEachUser() {
        allow(false, List.of(), List.of("user"), List.of());
        String defaults = get("/users/properties/columns?projectId=" + DEMO, "user").toString();
        // admin's save leaves user's columns as they were.
        ok("POST", "/users/properties/columns?projectId=" + DEMO, "admin", "{\"columns\":[\"stateColumn\"]}");
        assertEquals(defaults, get("/users/properties/columns?projectId=" + DEMO, "user").toString());
        ok("POST", "/users/properties/columns?projectId=" + DEMO, "user", "{\"columns\":[\"nameColumn\"]}");
        // user's save leaves admin's columns as they were, read here without a project.
        assertEquals("{\"columns\":[\"stateColumn\"]}", get("/users/properties/columns", "admin").toString());
    }

    private static List<Integer> statuses(String user, long projectId) {
        // The body is a valid column list, so a POST among these calls is refused only for lack of
        // access.
        return statuses(PLUGIN_ACCESS_CALLS, user, projectId, "{\"columns\":[\"nameColumn\"]}");
    }

    /** The distinct answers to the calls, each made with the body given. */
    private static List<Integer> statuses(List<String> calls, String user, long projectId, String body) {
        // Each call is split at its first space into method and path, with {id} filled in; GET
        // calls go without a body, and distinct drops repeated codes.
        return calls.stream().map(call -> call.replace("{id}", String.valueOf(projectId)).split(" ", 2))
                .map(call -> status(call[0], call[1], user, call[0].equals("GET") ? null : body))
                .distinct().collect(Collectors.toList());
    }
}
