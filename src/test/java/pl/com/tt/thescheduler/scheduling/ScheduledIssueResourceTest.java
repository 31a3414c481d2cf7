package pl.com.tt.thescheduler.scheduling;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;

/** The scheduled issue REST resource, job by job, through the launcher's HTTP side. */
class ScheduledIssueResourceTest {

    static List<String> names(JsonElement entries) {
        List<String> names = new ArrayList<>();
        for (JsonElement entry : entries.getAsJsonArray()) {
            JsonObject object = entry.getAsJsonObject();
            names.add(object.has("name") ? object.get("name").getAsString() : object.get("scheduledJobName").getAsString());
        }
        return names;
    }

    static List<String> schedulerJobIds(int scheduledIssueId) {
        List<String> ids = new ArrayList<>();
        ComponentAccessor.getComponent(SchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of("The Scheduler Plugin"))
                .forEach(job -> ids.add(job.getJobId().toString()));
        ids.removeIf(id -> !id.contains(" SJ ID: " + scheduledIssueId + " "));
        return ids;
    }

    @Test
    void createReadListEditAndDeleteAScheduledIssue() {
        String name = unique("Weekly report");
        int id = createTask(name, "Report ${fireCount}", cron("0 0 9 ? * MON"));
        assertEquals(1, schedulerJobIds(id).size(), "scheduled in the host when saved");

        JsonObject read = ok(rest("GET", "/scheduled-issue/" + id, null)).getAsJsonObject();
        assertEquals("ACTIVE", read.get("state").getAsString());
        assertEquals("Report ${fireCount}", read.get("summary").getAsString());
        assertEquals("0 0 9 ? * MON", read.getAsJsonArray("triggers").get(0).getAsJsonObject().get("cronExpression").getAsString());

        JsonObject page = ok(rest("GET", "/scheduled-issue?offset=0&limit=1", null)).getAsJsonObject();
        assertEquals(1, page.getAsJsonArray("entries").size());
        assertTrue(page.get("totalCount").getAsInt() >= 1);
        assertTrue(names(ok(rest("GET", "/scheduled-issue/project/" + DEMO + "?limit=500", null)).getAsJsonObject().get("entries")).contains(name));
        assertFalse(names(ok(rest("GET", "/scheduled-issue/project/" + OPS + "?limit=500", null)).getAsJsonObject().get("entries")).contains(name));

        JsonObject edited = ok(rest("POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"name\":\"" + name + " v2\",\"disabled\":true}")).getAsJsonObject();
        assertEquals(name + " v2", edited.get("name").getAsString());
        assertEquals("INACTIVE", edited.get("state").getAsString());

        assertEquals(204, rest("DELETE", "/scheduled-issue/" + id, null).statusCode());
        assertEquals(400, rest("GET", "/scheduled-issue/" + id, null).statusCode());
        assertTrue(schedulerJobIds(id).isEmpty(), "unscheduled when deleted");
    }

    @Test
    void createAnswersTheValidatorsErrors() {
        TestHost.licensed(true);
        String name = unique("Dup");
        createTask(name, "x");
        // the project permission check runs before validateCreate, so it answers for the project
        assertEquals("The project does not exist.", errors(rest("POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":99,\"issueTypeId\":10000}")).get("project").getAsString());
        // Bug is not an issue type of OPS
        assertTrue(errors(rest("POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":" + OPS + ",\"issueTypeId\":10001}")).has("issuetype"));
        assertEquals("Scheduled issue name cannot be empty!", errors(rest("POST", "/scheduled-issue",
                "{\"projectId\":" + DEMO + ",\"issueTypeId\":10000}")).get("scheduledIssueName").getAsString());
        assertEquals("Scheduled issue name already exists on this project!", errors(rest("POST", "/scheduled-issue",
                "{\"name\":\"" + name + "\",\"projectId\":" + DEMO + ",\"issueTypeId\":10000}")).get("scheduledIssueName").getAsString());
        assertTrue(errors(rest("POST", "/scheduled-issue", "{\"name\":\"" + "x".repeat(201) + "\",\"projectId\":" + DEMO
                + ",\"issueTypeId\":10000}")).has("scheduledIssueName"));
        HttpResponse<String> badCron = rest("POST", "/scheduled-issue", "{\"name\":\"" + unique("c") + "\",\"projectId\":" + DEMO
                + ",\"issueTypeId\":10000,\"triggers\":[" + cron("every monday") + "]}");
        assertEquals(400, badCron.statusCode());
        assertTrue(badCron.body().contains("Cron expression 'every monday' errors:"), badCron.body());
        assertEquals(400, rest("GET", "/scheduled-issue/987654", null).statusCode());
    }

    private static JsonObject errors(HttpResponse<String> response) {
        assertEquals(400, response.statusCode(), response.body());
        return com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("errors");
    }

    @Test
    void cloneAndBulkCloneAndBulkDisable() {
        String name = unique("Source");
        int id = createTask(name, "s", cron("0 0 9 ? * MON"));
        String cloneName = unique("Clone");
        String clone = "{\"scheduledIssueId\":" + id + ",\"cloneName\":\"" + cloneName + "\",\"cloneDescription\":\"copied\",\"cloneProject\":\"OPS\"}";
        int cloneId = ok(rest("POST", "/scheduled-issue/clone", clone)).getAsInt();
        JsonObject cloned = ok(rest("GET", "/scheduled-issue/" + cloneId, null)).getAsJsonObject();
        assertEquals("OPS", cloned.get("projectKey").getAsString());
        assertEquals("copied", cloned.get("description").getAsString());
        assertEquals(1, schedulerJobIds(cloneId).size());
        assertEquals(412, rest("POST", "/scheduled-issue/clone", clone).statusCode(), "the name is taken in OPS now");

        String prefix = unique("B") + "-";
        String bulk = "{\"scheduledIssuesIds\":[" + id + "," + cloneId + "],\"prefix\":\"" + prefix
                + "\",\"cloneProjectKey\":\"DEMO\",\"isContainsPrefixForDesc\":false,\"description\":\"bulk\"}";
        JsonArray ids = ok(rest("POST", "/scheduled-issue/clone/bulk", bulk)).getAsJsonArray();
        assertEquals(2, ids.size());
        HttpResponse<String> again = rest("POST", "/scheduled-issue/clone/bulk", bulk);
        assertEquals(412, again.statusCode());
        assertTrue(again.body().contains(name) && again.body().contains(cloneName), again.body());

        String disable = "{\"scheduledIssuesIds\":" + ids + ",\"disable\":true,\"projectKey\":\"DEMO\"}";
        assertEquals(ids, ok(rest("POST", "/scheduled-issue/changeState/bulk", disable)));
        for (JsonElement each : ids) {
            JsonObject bean = ok(rest("GET", "/scheduled-issue/" + each.getAsInt(), null)).getAsJsonObject();
            assertTrue(bean.get("disabled").getAsBoolean());
            assertTrue(bean.get("name").getAsString().startsWith(prefix));
            assertEquals("bulk", bean.get("description").getAsString());
        }
        ok(rest("POST", "/scheduled-issue/changeState/bulk", disable.replace("true", "false")));
        assertFalse(ok(rest("GET", "/scheduled-issue/" + ids.get(0).getAsInt(), null)).getAsJsonObject().get("disabled").getAsBoolean());
    }

    @Test
    void triggersFieldsParamsShareAndInitialStatuses() {
        int id = createTask(unique("Parts"), "p", cron("0 0 9 ? * MON"));
        JsonArray triggers = ok(rest("GET", "/scheduled-issue/" + id + "/trigger", null)).getAsJsonArray();
        assertEquals("UTC", triggers.get(0).getAsJsonObject().get("timeZone").getAsString());

        String replacement = "[{\"triggerType\":\"INTERVAL\",\"intervalType\":\"WEEKLY\",\"intervalDivider\":2,\"startDate\":"
                + (System.currentTimeMillis() + 86_400_000L) + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 18 * * ?\",\"timeZone\":\"Europe/Warsaw\"}]";
        ok(rest("PUT", "/scheduled-issue/" + id + "/trigger", replacement));
        triggers = ok(rest("GET", "/scheduled-issue/" + id + "/trigger", null)).getAsJsonArray();
        assertEquals("INTERVAL", triggers.get(0).getAsJsonObject().get("triggerType").getAsString());
        assertEquals("Europe/Warsaw", triggers.get(1).getAsJsonObject().get("timeZone").getAsString());
        assertEquals(2, schedulerJobIds(id).size(), "one host job a trigger, the old one gone");

        List<String> fields = new ArrayList<>();
        ok(rest("GET", "/scheduled-issue/" + id + "/field", null)).getAsJsonArray()
                .forEach(f -> fields.add(f.getAsJsonObject().get("fieldName").getAsString()));
        assertTrue(fields.containsAll(List.of("summary", "reporter", "duedate", "customfield_10004")), fields.toString());
        assertEquals(2, ok(rest("GET", "/scheduled-issue/" + id + "/param", null)).getAsJsonArray().size());

        ok(rest("PUT", "/scheduled-issue/" + id + "/share",
                "{\"everyone\":false,\"lead\":true,\"roles\":[\"Developers\"],\"users\":[{\"key\":\"user\"}],\"groups\":[]}"));
        for (JsonElement role : ok(rest("GET", "/scheduled-issue/" + id + "/share/roles", null)).getAsJsonArray()) {
            JsonObject r = role.getAsJsonObject();
            assertEquals(r.get("name").getAsString().equals("Developers"), r.get("checked").getAsBoolean());
        }
        JsonObject share = ok(rest("GET", "/scheduled-issue/" + id, null)).getAsJsonObject().getAsJsonObject("scheduledIssueShareBean");
        assertTrue(share.get("lead").getAsBoolean());
        assertEquals("Plain User", share.getAsJsonArray("users").get(0).getAsJsonObject().get("displayName").getAsString());

        assertEquals("[\"In Progress\",\"Done\"]", namesOf(ok(rest("GET", "/scheduled-issue/initialStatuses?projectId=" + DEMO + "&issueTypeId=10000", null))));
    }

    static String namesOf(JsonElement statuses) {
        JsonArray names = new JsonArray();
        statuses.getAsJsonArray().forEach(s -> names.add(s.getAsJsonObject().get("name")));
        return names.toString();
    }

    @Test
    void historyOfCreatedIssuesAndFailedExecutions() {
        int good = createTask(unique("History"), "h");
        int bad = create(unique("No reporter"), TASK, "", params("summary", "b"));
        JsonArray fired = ok(rest("POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + good + "," + bad + "]}")).getAsJsonArray();
        assertEquals("CREATE_ISSUE", fired.get(0).getAsJsonObject().get("executionResult").getAsString());
        assertEquals("FAILED", fired.get(1).getAsJsonObject().get("executionResult").getAsString());
        String key = fired.get(0).getAsJsonObject().get("issueKey").getAsString();

        JsonArray selected = ok(rest("GET", "/scheduled-issue/created-issues-selected?scheduledIssueId=" + good, null)).getAsJsonObject().getAsJsonArray("entries");
        assertEquals(key, selected.get(0).getAsJsonObject().get("issueKey").getAsString());
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        String tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).toString();
        assertEquals(1, ok(rest("GET", "/scheduled-issue/created-issues-selected/limit?scheduledIssueId=" + good + "&date=" + today, null))
                .getAsJsonObject().getAsJsonArray("entries").size());
        assertEquals(0, ok(rest("GET", "/scheduled-issue/created-issues-selected/limit?scheduledIssueId=" + good + "&date=" + tomorrow, null))
                .getAsJsonObject().getAsJsonArray("entries").size());
        assertTrue(ok(rest("GET", "/project/created-issues?projectId=" + DEMO + "&limit=500", null)).toString().contains("\"" + key + "\""));

        JsonArray failed = ok(rest("GET", "/scheduled-issue/failed-executions", null)).getAsJsonObject().getAsJsonArray("entries");
        JsonObject entry = failed.get(0).getAsJsonObject();
        assertEquals(String.valueOf(bad), entry.get("scheduledJobId").getAsString());
        assertEquals("The reporter of the scheduled issue no longer exists." + System.lineSeparator(), entry.get("errorMessage").getAsString());
        long before = System.currentTimeMillis() - 60_000;
        assertTrue(ok(rest("GET", "/scheduled-issue/failed-executions/limit?date=" + before, null)).toString().contains("\"scheduledJobId\":\"" + bad + "\""));
        assertEquals(400, rest("GET", "/scheduled-issue/failed-executions/limit", null).statusCode());
        assertEquals(403, rest("GET", "/scheduled-issue/failed-executions", "user", null).statusCode());
    }

    @Test
    void upcomingExecutionsAsJsonAndCsv() {
        String name = unique("Upcoming");
        int id = createTask(name, "Run ${fireCount}", cron("0 0 6 * * ?"), cron("0 0 18 * * ?"));
        JsonArray entries = ok(rest("GET", "/scheduled-issue/fire-times-selected?scheduledIssueId=" + id + "&limit=3", null)).getAsJsonObject().getAsJsonArray("entries");
        assertEquals(3, entries.size());
        assertEquals("Run 1", entries.get(0).getAsJsonObject().get("issueSummary").getAsString());
        assertEquals("Run 3", entries.get(2).getAsJsonObject().get("issueSummary").getAsString());
        long first = entries.get(0).getAsJsonObject().get("executionTimestamp").getAsLong();
        assertTrue(first < entries.get(1).getAsJsonObject().get("executionTimestamp").getAsLong());

        String inTwoDays = LocalDate.now(ZoneOffset.UTC).plusDays(2).toString();
        JsonObject limited = ok(rest("GET", "/scheduled-issue/fire-times-selected/limit?scheduledIssueId=" + id + "&date=" + inTwoDays, null)).getAsJsonObject();
        int upToEndDate = limited.getAsJsonArray("entries").size();
        assertTrue(upToEndDate >= 4 && upToEndDate <= 6, limited.toString());
        assertTrue(names(ok(rest("GET", "/scheduled-issue/fire-times?projectId=" + DEMO + "&limit=100", null)).getAsJsonObject().get("entries")).contains(name));
        assertTrue(names(ok(rest("GET", "/scheduled-issue/fire-times/limit?date=" + inTwoDays, null)).getAsJsonObject().get("entries")).contains(name));

        HttpResponse<String> csv = rest("GET", "/scheduled-issue/fire-times-selected/csv?scheduledIssueId=" + id + "&limit=2", null);
        assertEquals(200, csv.statusCode());
        assertEquals("attachment; filename=SchedulerUpcomingExecutions.csv", csv.headers().firstValue("Content-Disposition").orElse(""));
        String[] lines = csv.body().split("\r?\n");
        assertEquals("Project_Key,Scheduled_Issue_Name,Execution_Time,Execution_Result,Issue_Summary,Issue_Description,Issue_Type,Priority,Assignee,Reporter,Due_Date", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1].startsWith("DEMO," + name + ",") && lines[1].contains(",CREATE_ISSUE,Run 1,"), lines[1]);
        assertTrue(rest("GET", "/scheduled-issue/fire-times/csv?projectId=" + DEMO + "&limit=100&filterText=" + name.replace(" ", "%20"), null).body().contains(name));
        assertFalse(rest("GET", "/scheduled-issue/fire-times/csv/limit?date=" + inTwoDays + "&filterText=OPS", null).body().contains(name));
        assertEquals(upToEndDate + 1, rest("GET", "/scheduled-issue/fire-times-selected/csv/limit?scheduledIssueId=" + id + "&date=" + inTwoDays, null)
                .body().split("\r?\n").length);
    }

    @Test
    void withoutALicenceTheCheckedEndpointsAnswer403() {
        int id = createTask(unique("Unpaid"), "u", cron("0 0 9 ? * MON"));
        TestHost.licensed(false);
        try {
            assertFalse(ok(rest("GET", "/validations/license", null)).getAsJsonObject().get("valid").getAsBoolean());
            String[][] calls = {
                    {"POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":10000,\"issueTypeId\":10000}"},
                    {"POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"name\":\"n\"}"},
                    {"PUT", "/scheduled-issue/" + id + "/trigger", "[]"},
                    {"POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + id + "]}"},
                    {"POST", "/scheduled-issue/clone", "{\"scheduledIssueId\":" + id + ",\"cloneName\":\"c\",\"cloneProject\":\"DEMO\"}"},
                    {"POST", "/scheduled-issue/clone/bulk", "{\"scheduledIssuesIds\":[" + id + "],\"prefix\":\"p\",\"cloneProjectKey\":\"DEMO\"}"},
                    {"POST", "/scheduled-issue/changeState/bulk", "{\"scheduledIssuesIds\":[" + id + "],\"disable\":true,\"projectKey\":\"DEMO\"}"}};
            for (String[] call : calls) {
                HttpResponse<String> response = rest(call[0], call[1], call[2]);
                assertEquals(403, response.statusCode(), call[1]);
                assertTrue(response.body().contains("TheScheduler plugin license is invalid"), response.body());
            }
            assertEquals(200, rest("GET", "/scheduled-issue/" + id, null).statusCode());
        } finally {
            TestHost.licensed(true);
        }
    }
}
