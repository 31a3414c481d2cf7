/*
 * Holds the ids, REST helpers and data builders shared by the access, settings and statistics
 * tests. Calls go to TestHost.rest as a given user; ok asserts a 200 and parses the body, and
 * values and strings flatten JSON arrays for comparing. allow, job and fired write straight
 * through the plug-in's services and DAO, so tests can set up access lists, scheduled jobs and
 * fire history directly. restoreDefaults resets the global settings, the share flag and the DEMO
 * default columns that tests change.
 */
package pl.com.tt.thescheduler.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.AccessGroup;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessRole;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.dao.FireHistoryEntryDao;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Data and calls shared by the settings, access and statistics tests. */
final class Settings {
    /**
     * DEMO and OPS are project ids; DEVELOPERS is passed to allow as a role id.
     */
    static final long DEMO = 10000L;
    static final long OPS = 10001L;
    static final long DEVELOPERS = 10001L;

    private Settings() {
    }

    static HttpResponse<String> call(String method, String path, String user, String body) {
        return TestHost.rest(method, path, user, body);
    }

    /** The JSON answer of a call that must succeed. */
    static JsonElement ok(String method, String path, String user, String body) {
        HttpResponse<String> response = call(method, path, user, body);
        // The message names the method, path and user with the body, so a failing call shows which
        // request broke.
        assertEquals(200, response.statusCode(), method + " " + path + " as " + user + ": " + response.body());
        // An empty body gives null, so a caller of a call that answers nothing gets null instead
        // of JSON.
        return response.body().isEmpty() ? null : JsonParser.parseString(response.body());
    }

    static JsonElement get(String path, String user) {
        return ok("GET", path, user, null);
    }

    static int status(String method, String path, String user, String body) {
        return call(method, path, user, body).statusCode();
    }

    /** The values of one member of each object of a JSON array. */
    static List<String> values(JsonElement array, String member) {
        // The cast throws if the element is not an array; a missing or JSON-null member gives null
        // in the list, so the list keeps one entry per array element.
        return StreamSupport.stream(((JsonArray) array).spliterator(), false)
                .map(e -> e.getAsJsonObject().get(member))
                .map(e -> e == null || e.isJsonNull() ? null : e.getAsString())
                .collect(Collectors.toList());
    }

    static List<String> strings(JsonElement array) {
        // Each element must be a JSON primitive for getAsString to succeed.
        return StreamSupport.stream(((JsonArray) array).spliterator(), false)
                .map(JsonElement::getAsString).collect(Collectors.toList());
    }

    static AccessManagerService access() {
        return TestHost.bean(AccessManagerService.class);
    }

    /** Replaces the plug-in's access list, as the AccessManager page does. */
    static void allow(boolean lead, List<Long> roles, List<String> users, List<String> groups) {
        // update takes the whole list, so anyone not passed here loses access, and the lead flag
        // is set as given.
        access().update(new AccessManagerModel(lead,
                roles.stream().map(AccessRole::new).collect(Collectors.toList()),
                users.stream().map(AccessUser::new).collect(Collectors.toList()),
                groups.stream().map(AccessGroup::new).collect(Collectors.toList())));
    }

    /** A stored scheduled job (no issue, no trigger) of the project, made by creator, shared with everyone or no one. */
    static ScheduledJob job(long projectId, String creator, boolean everyone) {
        // The job is disabled and has no triggers, and its random name keeps repeated calls from
        // sharing one.
        ScheduledJobShare share = new ScheduledJobShare();
        share.setEveryone(everyone);
        return TestHost.bean(ScheduledJobService.class).create(ScheduledJob.builder()
                .name("job-" + UUID.randomUUID()).projectId(projectId).disabled(true).createdBy(creator)
                .triggers(new ArrayList<>()).share(share).build());
    }

    /** A fire-history entry of the job at that instant, as a manual run that created an issue. */
    static int fired(ScheduledJob job, String instant, Long issueId) {
        // The entry is stored under the job's id and project, and its generated id is returned so
        // tests can find it in the created-issues lists.
        return TestHost.bean(FireHistoryEntryDao.class).create(FireHistoryEntry.builder()
                .issueId(issueId).firedBy("admin").firedAt(Timestamp.from(Instant.parse(instant)))
                .executionType(FireHistoryEntryEntity.ExecutionType.MANUAL)
                .executionResult(FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE)
                .build(), job.getId(), job.getProjectId()).getID();
    }

    static String globals(int future, int created, int failed, String flags) {
        // An empty flags string leaves the flags out: globals(5, 5, 5, "") gives
        // {"maxAmountFutureFireTimes":5,"maxAmountCreatedIssues":5,"maxAmountFailedIssues":5}.
        return "{\"maxAmountFutureFireTimes\":" + future + ",\"maxAmountCreatedIssues\":" + created
                + ",\"maxAmountFailedIssues\":" + failed + (flags.isEmpty() ? "" : "," + flags) + "}";
    }

    static String flags(boolean value, boolean editable) {
        // All three flags get the same value and editable pair, e.g. flags(true, false) sets each
        // to {"value":true,"editable":false}.
        String flag = "{\"value\":" + value + ",\"editable\":" + editable + "}";
        return "\"enabledWorkflow\":" + flag + ",\"hideInaccessibleSI\":" + flag + ",\"hideScheduledJobInformation\":" + flag;
    }

    /** Puts back what the tests change: global and project settings, the share flag, the columns. */
    static void restoreDefaults() {
        // Each reset must answer 200, since ok asserts it.
        ok("POST", "/global/restore", "admin", null);
        // The share flag is set back to false, as restoring the global properties is a separate
        // call.
        ok("POST", "/global/properties/share", "admin", "{\"shareSettingsEditable\":false}");
        // Only DEMO's default columns are restored, the project whose columns the tests change.
        ok("POST", "/project/" + DEMO + "/default-columns/restore", "admin", null);
    }
}
