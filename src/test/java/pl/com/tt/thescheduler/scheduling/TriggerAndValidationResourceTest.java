package pl.com.tt.thescheduler.scheduling;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;

/** The trigger, validation and subtask REST resources, through the launcher's HTTP side. */
class TriggerAndValidationResourceTest {

    @Test
    void fireTimesOfTriggersBeingEdited() {
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        String triggers = "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 12 * * ?\",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"RUN_ONCE\",\"executionDate\":" + inAnHour + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"WORKFLOW\",\"workflowTriggerIssueTypeId\":\"10000\",\"executeOnAllSourceStatuses\":false,"
                + "\"sourceStatusId\":\"10000\",\"executeOnAllTargetStatuses\":false,\"targetStatusId\":\"3\",\"timeZone\":\"UTC\"}]";
        JsonObject fires = ok(rest("POST", "/trigger/fire-times?limit=3", triggers)).getAsJsonObject();
        JsonArray time = fires.getAsJsonArray("timeTriggers");
        assertEquals(3, time.size());
        long previous = 0;
        for (int i = 0; i < 3; i++) {
            long fireTime = time.get(i).getAsJsonObject().get("fireTime").getAsLong();
            assertTrue(fireTime > previous);
            previous = fireTime;
        }
        assertTrue(time.toString().contains("\"fireTime\":" + inAnHour));
        JsonArray workflow = fires.getAsJsonArray("workflowTriggers");
        assertEquals(1, workflow.size());
        assertEquals("When an issue of type Task moves from To Do to In Progress",
                workflow.get(0).getAsJsonObject().get("triggerExpressionSummary").getAsString());
        assertEquals(400, rest("POST", "/trigger/fire-times?calendarId=987654", triggers).statusCode());
    }

    @Test
    void sourceAndTargetStatusesAndTheirChecks() {
        String base = "/trigger/target-statuses?projectId=" + DEMO + "&issueTypeId=10000";
        assertEquals("[\"To Do\",\"In Progress\",\"Done\"]", ScheduledIssueResourceTest.namesOf(ok(rest("GET",
                "/trigger/source-statuses?projectId=" + DEMO + "&issueTypeId=10000", null))));
        assertEquals("[\"In Progress\",\"Done\"]", sorted(ok(rest("GET", base + "&sourceStatusId=10000", null)).getAsJsonArray()));
        assertEquals(3, ok(rest("GET", base + "&fromAllStatuses=true", null)).getAsJsonArray().size());
        assertEquals("{\"status\":\"Status ID cannot be empty\"}", errors(rest("GET", base, null)));
        assertEquals("{\"status\":\"Invalid status ID\"}", errors(rest("GET", base + "&sourceStatusId=77", null)));
        assertEquals("{\"issuetype\":\"Invalid Issue Type ID\"}", errors(rest("GET",
                "/trigger/target-statuses?projectId=" + OPS + "&issueTypeId=10001&sourceStatusId=10000", null)));
        assertEquals("{\"issuetype\":\"The issue type does not exist in this project.\"}", errors(rest("GET",
                "/trigger/source-statuses?projectId=" + OPS + "&issueTypeId=10001", null)));
        assertEquals("{\"project\":\"The project does not exist.\"}", errors(rest("GET", "/trigger/source-statuses?projectId=5&issueTypeId=10000", null)));

        String html = ok(rest("GET", "/trigger/cron-editor-html", null)).getAsJsonObject().get("fieldHtml").getAsString();
        assertTrue(html.contains("name=\"trigger.mode\"") && html.contains("<option value=\"daily\" selected>"), html);
    }

    private static String sorted(JsonArray statuses) {
        List<String> names = statuses.asList().stream().map(s -> s.getAsJsonObject().get("name").getAsString()).collect(Collectors.toList());
        names.sort((a, b) -> a.equals("In Progress") ? -1 : b.equals("In Progress") ? 1 : a.compareTo(b));
        return names.stream().map(n -> "\"" + n + "\"").collect(Collectors.joining(",", "[", "]"));
    }

    private static String errors(HttpResponse<String> response) {
        assertEquals(400, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject().get("errors").toString();
    }

    @Test
    void cronEditorValidationWithAndWithoutPreview() {
        JsonObject daily = ok(rest("POST", "/validations/cron-editor", "{\"trigger-type\":[\"CRON\"],\"projectId\":[\"10000\"],"
                + "\"trigger.mode\":[\"daily\"],\"trigger.hours\":[\"21\"],\"trigger.minutes\":[\"30\"]}")).getAsJsonObject();
        assertTrue(daily.get("valid").getAsBoolean());
        assertEquals("0 30 21 * * ? *", daily.getAsJsonObject("trigger").get("cronExpression").getAsString());

        JsonObject interval = ok(rest("POST", "/validations/cron-editor", "{\"trigger-type\":[\"INTERVAL\"],\"projectId\":[\"x\"],"
                + "\"interval-type\":[\"WEEKLY\"],\"interval-divider\":[\"0\"]}")).getAsJsonObject();
        assertFalse(interval.get("valid").getAsBoolean());
        assertEquals(Set.of("startDate", "intervalDivider", "project"), interval.getAsJsonObject("errors").keySet());
        assertTrue(interval.get("trigger").isJsonNull());

        JsonObject preview = ok(rest("POST", "/validations/cron-editor-params?limit=2", "{\"triggerType\":\"INTERVAL\",\"projectId\":10000,"
                + "\"intervalType\":\"DAILY\",\"intervalDivider\":2,\"startDate\":" + (System.currentTimeMillis() - 3_600_000L) + "}")).getAsJsonObject();
        JsonArray times = preview.getAsJsonObject("futureFireTimesBeans").getAsJsonArray("timeTriggers");
        assertEquals(2, times.size());
        assertEquals(2L * 86_400_000L, times.get(1).getAsJsonObject().get("fireTime").getAsLong() - times.get(0).getAsJsonObject().get("fireTime").getAsLong());

        JsonObject invalid = ok(rest("POST", "/validations/cron-editor-params", "{\"triggerType\":\"RUN_ONCE\",\"projectId\":10000}")).getAsJsonObject();
        assertTrue(invalid.get("futureFireTimesBeans").isJsonNull());
        assertTrue(invalid.getAsJsonObject("triggerValidationResultBean").getAsJsonObject("errors").has("executionDate"));
    }

    @Test
    void validationOfScheduledIssuesAndTheLicenceState() {
        int valid = createTask(unique("Valid"), "v");
        int invalid = create(unique("Invalid"), TASK, "", params("summary", "i"));
        JsonObject one = ok(rest("GET", "/validations/scheduled-issue/" + invalid, null)).getAsJsonObject();
        assertFalse(one.get("valid").getAsBoolean());
        assertEquals("[\"The reporter of the scheduled issue no longer exists.\"]", one.getAsJsonArray("errorMessages").toString());
        assertEquals(invalid, one.getAsJsonObject("scheduledIssue").get("id").getAsInt());

        JsonArray both = ok(rest("POST", "/validations/scheduled-issue/bulk", "[" + valid + "," + invalid + "]")).getAsJsonArray();
        assertTrue(both.get(0).getAsJsonObject().get("valid").getAsBoolean());
        assertFalse(both.get(1).getAsJsonObject().get("valid").getAsBoolean());
        assertEquals(400, rest("POST", "/validations/scheduled-issue/bulk", "[" + valid + ",987654]").statusCode());
        assertEquals(403, rest("GET", "/validations/scheduled-issue/" + valid, "user", null).statusCode());

        TestHost.licensed(true);
        assertTrue(ok(rest("GET", "/validations/license", null)).getAsJsonObject().get("valid").getAsBoolean());
    }

    @Test
    void subtasksOfAScheduledIssueAreMadeEditedMovedValidatedAndDeleted() {
        int id = createTask(unique("With subtasks"), "parent");
        int[] subtasks = new int[3];
        for (int i = 0; i < 3; i++) {
            JsonObject made = ok(rest("POST", "/scheduled-issue-subtask?scheduledJobId=" + id + "&subtaskTypeId=" + SUBTASK,
                    params("summary", "part " + i, "reporter", "admin"))).getAsJsonObject();
            subtasks[i] = made.get("id").getAsInt();
        }
        JsonObject edited = ok(rest("PUT", "/scheduled-issue-subtask/" + subtasks[0] + "?subtaskTypeId=" + SUBTASK,
                params("summary", "part zero", "reporter", "admin", "priority", "1"))).getAsJsonObject();
        assertEquals("part zero", edited.get("summary").getAsString());
        assertEquals("Highest", edited.get("priorityName").getAsString());

        assertEquals(412, rest("POST", "/scheduled-issue-subtask/move-up/" + subtasks[0], null).statusCode());
        assertEquals(412, rest("POST", "/scheduled-issue-subtask/move-down/" + subtasks[2], null).statusCode());
        ok(rest("POST", "/scheduled-issue-subtask/move-up/" + subtasks[2], null));
        assertEquals("[part zero, part 2, part 1]", summaries(id));
        ok(rest("POST", "/scheduled-issue-subtask/move-down/" + subtasks[0], null));
        assertEquals("[part 2, part zero, part 1]", summaries(id));

        assertTrue(ok(rest("GET", "/validations/scheduled-issue-subtask/" + subtasks[1], null)).getAsJsonObject().get("valid").getAsBoolean());
        assertEquals(204, rest("DELETE", "/scheduled-issue-subtask/" + subtasks[1], null).statusCode());
        assertEquals("[part 2, part zero]", summaries(id));
        assertEquals(2, ok(rest("GET", "/scheduled-issue/" + id, null)).getAsJsonObject().get("subtasksCount").getAsInt());
        assertEquals(400, rest("GET", "/scheduled-issue-subtask?scheduledJobId=987654", null).statusCode());
    }

    /** The subtasks in their sequence, as the list endpoint gives them sorted. */
    private static String summaries(int scheduledIssueId) {
        List<String> list = ok(rest("GET", "/scheduled-issue-subtask?scheduledJobId=" + scheduledIssueId, null)).getAsJsonArray().asList().stream()
                .map(e -> e.getAsJsonObject())
                .sorted((a, b) -> a.get("sequence").getAsInt() - b.get("sequence").getAsInt())
                .map(e -> e.get("summary").getAsString()).collect(Collectors.toList());
        return list.toString();
    }
}
