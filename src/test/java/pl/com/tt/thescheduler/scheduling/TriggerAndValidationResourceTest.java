/*
 * Exercises the trigger, validation and subtask REST resources over HTTP through the statically
 * imported Fixture helpers and ScheduledIssueResourceTest.namesOf, asserting status codes, error
 * maps and JSON fields. Tests that need scheduled issues create their own with unique names.
 * Beyond those, the tests share only the host's fixed data, such as the DEMO and OPS projects and
 * the To Do, In Progress and Done statuses. Responses are read as Gson trees, and error bodies are
 * compared as the serialised field-to-message map. The summaries helper orders a scheduled issue's
 * subtasks by their sequence field, so each move can be checked as one string.
 */
package pl.com.tt.thescheduler.scheduling;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;
import static pl.com.tt.thescheduler.scheduling.ScheduledIssueResourceTest.namesOf;

/** The trigger, validation and subtask REST resources, through the launcher's HTTP side. */
class TriggerAndValidationResourceTest {

    @Test
    void fireTimesOfTriggersBeingEdited() {
        // The run-once trigger is set one hour (3,600,000 ms) ahead so that it lies in the future
        // and its exact millisecond value can be looked for in the preview.
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        // Three trigger kinds go in one list: a daily noon cron, the run-once date, and a workflow
        // trigger on issue type 10000 from status 10000 to status 3; the workflow one is checked
        // as a sentence under workflowTriggers.
        String triggers = "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 12 * * ?\",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"RUN_ONCE\",\"executionDate\":" + inAnHour + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"WORKFLOW\",\"workflowTriggerIssueTypeId\":\"10000\",\"executeOnAllSourceStatuses\":false,"
                + "\"sourceStatusId\":\"10000\",\"executeOnAllTargetStatuses\":false,\"targetStatusId\":\"3\",\"timeZone\":\"UTC\"}]";
        // With limit=3 the timeTriggers array must hold exactly three entries, and the run-once
        // value must appear among them.
        JsonObject fires = ok(rest("POST", "/trigger/fire-times?limit=3", triggers)).getAsJsonObject();
        JsonArray time = fires.getAsJsonArray("timeTriggers");
        assertEquals(3, time.size());
        // The trailing comma pins the whole number, so a longer value that starts with the same
        // digits would not match.
        assertTrue(time.toString().contains("\"fireTime\":" + inAnHour + ","));
        // The second entry must fire before the third, so the entries are checked to rise in time.
        assertTrue(time.get(1).getAsJsonObject().get("fireTime").getAsLong() < time.get(2).getAsJsonObject().get("fireTime").getAsLong());
        // Status ids 10000 and 3 are rendered by name, To Do and In Progress, together with the
        // issue type's name.
        assertEquals("When an issue of type Task moves from To Do to In Progress",
                fires.getAsJsonArray("workflowTriggers").get(0).getAsJsonObject().get("triggerExpressionSummary").getAsString());
        // An unknown calendar id rejects the whole request with 400 instead of being ignored.
        assertEquals(400, rest("POST", "/trigger/fire-times?calendarId=987654", triggers).statusCode());
        // A cron that fires every minute has far more than 5000 future times, so the size shows
        // the server's cap of 2000 overriding a larger requested limit.
        assertEquals(2000, ok(rest("POST", "/trigger/fire-times?limit=5000", "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 * * * * ?\","
                + "\"timeZone\":\"UTC\"}]")).getAsJsonObject().getAsJsonArray("timeTriggers").size(), "a preview is capped at 2000");
    }

    @Test
    void sourceAndTargetStatusesTheirChecksAndTheCronEditor() {
        // This base address names neither a source status nor fromAllStatuses, so it is reused
        // below for the error cases.
        String target = "/trigger/target-statuses?projectId=" + DEMO + "&issueTypeId=10000";
        // Source statuses come back in workflow order, hence a List comparison; target statuses
        // are compared as a Set because only their membership is asserted.
        assertEquals(List.of("To Do", "In Progress", "Done"), namesOf(getList("/trigger/source-statuses?projectId=" + DEMO + "&issueTypeId=10000")));
        // Leaving To Do (10000) offers only In Progress and Done, the source itself excluded.
        assertEquals(Set.of("In Progress", "Done"), Set.copyOf(namesOf(getList(target + "&sourceStatusId=10000"))));
        // fromAllStatuses=true lists all three statuses without any source id.
        assertEquals(3, getList(target + "&fromAllStatuses=true").size());
        // A missing source id and an unknown one (77) both report under the status key, each with
        // its own message.
        assertEquals("{\"status\":\"Status ID cannot be empty\"}", errors(rest("GET", target, null)).toString());
        assertEquals("{\"status\":\"Invalid status ID\"}", errors(rest("GET", target + "&sourceStatusId=77", null)).toString());
        // Issue type 10001 is refused for the OPS project, and the error is reported under
        // issuetype.
        assertEquals("{\"issuetype\":\"Invalid Issue Type ID\"}",
                errors(rest("GET", "/trigger/target-statuses?projectId=" + OPS + "&issueTypeId=10001&sourceStatusId=10000", null)).toString());
        assertEquals("{\"project\":\"The project does not exist.\"}", errors(rest("GET", "/trigger/source-statuses?projectId=5&issueTypeId=10000", null)).toString());

        // The editor's HTML opens in daily mode, shown by the selected daily option.
        String html = get("/trigger/cron-editor-html").get("fieldHtml").getAsString();
        assertTrue(html.contains("name=\"trigger.mode\"") && html.contains("<option value=\"daily\" selected>"), html);
    }

    @Test
    void cronEditorValidationWithAndWithoutPreview() {
        // The cron editor takes form-style input with every value wrapped in an array; daily at
        // 21:30 becomes the seven-field expression with seconds 0, minutes 30 and hours 21.
        JsonObject daily = ok(rest("POST", "/validations/cron-editor", "{\"trigger-type\":[\"CRON\"],\"projectId\":[\"10000\"],"
                + "\"trigger.mode\":[\"daily\"],\"trigger.hours\":[\"21\"],\"trigger.minutes\":[\"30\"]}")).getAsJsonObject();
        assertTrue(daily.get("valid").getAsBoolean());
        assertEquals("0 30 21 * * ? *", daily.getAsJsonObject("trigger").get("cronExpression").getAsString());
        // An INTERVAL trigger with divider 0, no start date and a non-numeric project id fails on
        // exactly those three fields, and no trigger is returned.
        JsonObject interval = ok(rest("POST", "/validations/cron-editor", "{\"trigger-type\":[\"INTERVAL\"],\"projectId\":[\"x\"],"
                + "\"interval-type\":[\"WEEKLY\"],\"interval-divider\":[\"0\"]}")).getAsJsonObject();
        assertEquals(Set.of("startDate", "intervalDivider", "project"), interval.getAsJsonObject("errors").keySet());
        assertTrue(interval.get("trigger").isJsonNull());

        // The -params variant takes typed JSON instead of arrays: an every-second-day interval
        // that started an hour ago, previewed with limit=2.
        JsonObject preview = ok(rest("POST", "/validations/cron-editor-params?limit=2", "{\"triggerType\":\"INTERVAL\",\"projectId\":10000,"
                + "\"intervalType\":\"DAILY\",\"intervalDivider\":2,\"startDate\":" + (System.currentTimeMillis() - 3_600_000L) + "}")).getAsJsonObject();
        JsonArray times = preview.getAsJsonObject("futureFireTimesBeans").getAsJsonArray("timeTriggers");
        // Consecutive fires must be 2 × 86,400,000 = 172,800,000 ms apart, the divider being
        // applied to days.
        assertEquals(2L * 86_400_000L, times.get(1).getAsJsonObject().get("fireTime").getAsLong() - times.get(0).getAsJsonObject().get("fireTime").getAsLong());
        // A RUN_ONCE trigger without executionDate yields no preview and an error under
        // executionDate.
        JsonObject invalid = ok(rest("POST", "/validations/cron-editor-params", "{\"triggerType\":\"RUN_ONCE\",\"projectId\":10000}")).getAsJsonObject();
        assertTrue(invalid.get("futureFireTimesBeans").isJsonNull());
        assertTrue(invalid.getAsJsonObject("triggerValidationResultBean").getAsJsonObject("errors").has("executionDate"));
    }

    @Test
    void validationOfScheduledIssuesAndTheLicenceState() {
        // One scheduled issue is valid; the other is made through create with an empty argument,
        // and its validation then fails on the reporter.
        int valid = createTask(unique("Valid"), "v");
        int invalid = create(unique("Invalid"), TASK, "", params("summary", "i"));
        JsonObject one = get("/validations/scheduled-issue/" + invalid);
        assertFalse(one.get("valid").getAsBoolean());
        assertEquals("[\"The reporter of the scheduled issue no longer exists.\"]", one.getAsJsonArray("errorMessages").toString());
        assertEquals(invalid, one.getAsJsonObject("scheduledIssue").get("id").getAsInt());
        // The bulk check answers in the same order as the ids sent, so index 0 is the valid one.
        JsonArray both = ok(rest("POST", "/validations/scheduled-issue/bulk", "[" + valid + "," + invalid + "]")).getAsJsonArray();
        assertEquals("true false", both.get(0).getAsJsonObject().get("valid") + " " + both.get(1).getAsJsonObject().get("valid"));
        // A single unknown id (987654) turns the whole bulk request into a 400.
        assertEquals(400, rest("POST", "/validations/scheduled-issue/bulk", "[" + valid + ",987654]").statusCode());
        // The plain user is refused validation of the admin's scheduled issue.
        assertEquals(403, rest("GET", "/validations/scheduled-issue/" + valid, "user", null).statusCode());
        // The licence is switched on at the host first, so the licence check must report valid.
        TestHost.licensed(true);
        assertTrue(get("/validations/license").get("valid").getAsBoolean());
    }

    @Test
    void subtasksOfAScheduledIssueAreMadeEditedMovedValidatedAndDeleted() {
        int id = createTask(unique("With subtasks"), "parent");
        int[] subtasks = new int[3];
        // Three subtasks are created in turn, and their sequences follow creation order: part 0,
        // part 1, part 2.
        for (int i = 0; i < 3; i++) {
            subtasks[i] = ok(rest("POST", "/scheduled-issue-subtask?scheduledJobId=" + id + "&subtaskTypeId=" + SUBTASK,
                    params("summary", "part " + i, "reporter", "admin"))).getAsJsonObject().get("id").getAsInt();
        }
        // The edit replaces the fields, and priority id 1 comes back with its name, Highest.
        JsonObject edited = ok(rest("PUT", "/scheduled-issue-subtask/" + subtasks[0] + "?subtaskTypeId=" + SUBTASK,
                params("summary", "part zero", "reporter", "admin", "priority", "1"))).getAsJsonObject();
        assertEquals("part zero Highest", edited.get("summary").getAsString() + " " + edited.get("priorityName").getAsString());

        // Moving the first subtask up or the last one down is refused with 412, and the order
        // stays as it was.
        assertEquals(412, rest("POST", "/scheduled-issue-subtask/move-up/" + subtasks[0], null).statusCode());
        assertEquals(412, rest("POST", "/scheduled-issue-subtask/move-down/" + subtasks[2], null).statusCode());
        // Trace: [0,1,2] with 2 moved up gives [0,2,1]; moving 0 down then swaps it with 2, giving
        // [2,0,1].
        ok(rest("POST", "/scheduled-issue-subtask/move-up/" + subtasks[2], null));
        assertEquals("[part zero, part 2, part 1]", summaries(id));
        ok(rest("POST", "/scheduled-issue-subtask/move-down/" + subtasks[0], null));
        assertEquals("[part 2, part zero, part 1]", summaries(id));

        // The field list is serialised as JSON, so the quotes inside its HTML appear escaped with
        // a backslash.
        String issueFields = getList("/scheduled-issue-subtask/" + subtasks[0] + "/issue-fields?issueTypeId=" + SUBTASK).toString();
        assertTrue(issueFields.contains("value=\\\"part zero\\\""), issueFields);
        assertTrue(get("/validations/scheduled-issue-subtask/" + subtasks[1]).get("valid").getAsBoolean());
        // Deleting the middle subtask leaves [part 2, part zero] in order.
        assertEquals(204, rest("DELETE", "/scheduled-issue-subtask/" + subtasks[1], null).statusCode());
        assertEquals("[part 2, part zero]", summaries(id));
        String deleted = "/scheduled-issue-subtask/" + subtasks[1];
        // Every operation on the deleted id, a second delete included, answers the same siSubtask
        // error instead of doing nothing silently.
        String[][] calls = {{"DELETE", deleted, null}, {"PUT", deleted + "?subtaskTypeId=" + SUBTASK, params("summary", "s")},
                {"POST", "/scheduled-issue-subtask/move-up/" + subtasks[1], null}, {"POST", "/scheduled-issue-subtask/move-down/" + subtasks[1], null}};
        for (String[] call : calls) {
            assertEquals("{\"siSubtask\":\"Invalid Scheduled Issue Subtask ID\"}", errors(rest(call[0], call[1], call[2])).toString(), call[1]);
        }
        // Validating the deleted subtask is a plain 400 rather than a result marked invalid.
        assertEquals(400, rest("GET", "/validations/scheduled-issue-subtask/" + subtasks[1], null).statusCode());
        // The parent's subtask count follows the deletion, going from three to two.
        assertEquals(2, get("/scheduled-issue/" + id).get("subtasksCount").getAsInt());
        // Listing the subtasks of an unknown scheduled issue is rejected with 400.
        assertEquals(400, rest("GET", "/scheduled-issue-subtask?scheduledJobId=987654", null).statusCode());
    }

    /** The subtasks' summaries in their sequence. */
    private static String summaries(int scheduledIssueId) {
        // Sorts by the sequence field instead of relying on the response order, then renders the
        // summaries as a List string such as [part 2, part zero].
        return getList("/scheduled-issue-subtask?scheduledJobId=" + scheduledIssueId).asList().stream().map(e -> e.getAsJsonObject())
                .sorted(Comparator.comparingInt(e -> e.get("sequence").getAsInt()))
                .map(e -> e.get("summary").getAsString()).collect(Collectors.toList()).toString();
    }
}
