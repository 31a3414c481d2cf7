/*
 * Drives the scheduled issue REST resource over HTTP with Fixture's request helpers. Each test
 * checks the JSON answers and also host state: jobs in the host SchedulerService, issues in
 * IssueManager and projects in the host project manager. Each test makes its own scheduled issues
 * with unique names and then walks one area: create, read, edit and delete; validation errors;
 * clone and bulk changes; triggers, fields, params and sharing; history; upcoming runs as JSON and
 * CSV; and licence gating. The static helpers are package-visible so other tests, such as
 * RulesTest, can list host jobs by scheduled issue.
 */
package pl.com.tt.thescheduler.scheduling;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import host.projects.HostProject;
import host.projects.HostProjectManager;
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

    static List<String> names(JsonArray entries) {
        // Listing endpoints name an entry either "name" or "scheduledJobName", so the first
        // present member is read. An entry with neither gets null from Gson and throws
        // NullPointerException.
        List<String> names = new ArrayList<>();
        for (JsonElement entry : entries) {
            JsonObject object = entry.getAsJsonObject();
            names.add((object.has("name") ? object.get("name") : object.get("scheduledJobName")).getAsString());
        }
        return names;
    }

    /** The host scheduler's job ids for a scheduled issue ("Project: ... SJ ID: n TriggerID: m"). */
    static List<String> schedulerJobIds(int scheduledIssueId) {
        List<String> ids = new ArrayList<>();
        // Every job under the plugin's runner key is collected, whichever scheduled issue it
        // belongs to.
        ComponentAccessor.getComponent(SchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of("The Scheduler Plugin"))
                .forEach(job -> ids.add(job.getJobId().toString()));
        // The id is matched with a space on both sides, so id 12 never matches the jobs of 112 or
        // 123.
        ids.removeIf(id -> !id.contains(" SJ ID: " + scheduledIssueId + " "));
        return ids;
    }

    @Test
    void createReadListEditAndDeleteAScheduledIssue() {
        String name = unique("Weekly report");
        int id = createTask(name, "Report ${fireCount}", cron("0 0 9 ? * MON"));
        // One host job per trigger is expected, and this task has one cron trigger.
        assertEquals(1, schedulerJobIds(id).size(), "scheduled in the host when saved");

        JsonObject read = get("/scheduled-issue/" + id);
        assertEquals("ACTIVE", read.get("state").getAsString());
        assertEquals("Report ${fireCount}", read.get("summary").getAsString());
        // A page of limit 1 holds one entry while totalCount counts all. The test assumes other
        // scheduled issues already exist in the shared host, so the count exceeds 1.
        JsonObject page = get("/scheduled-issue?offset=0&limit=1");
        assertEquals(1, page.getAsJsonArray("entries").size());
        assertTrue(page.get("totalCount").getAsInt() > 1);
        assertTrue(names(entries("/scheduled-issue/project/" + DEMO)).contains(name));

        // A partial edit sends only name and disabled, and setting disabled turns the state to
        // INACTIVE.
        JsonObject edited = ok(rest("POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"name\":\"" + name + " v2\",\"disabled\":true}")).getAsJsonObject();
        assertEquals(name + " v2", edited.get("name").getAsString());
        assertEquals("INACTIVE", edited.get("state").getAsString());
        ok(rest("POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"issueTypeId\":" + BUG + ",\"params\":"
                + params("summary", "Clean ${fireCount}", "reporter", "admin") + "}"));
        JsonObject reread = get("/scheduled-issue/" + id);
        // The summary is stored with ${fireCount} still unresolved; it is filled only when an
        // issue is created.
        assertEquals("Clean ${fireCount} " + BUG, reread.get("summary").getAsString() + " " + reread.get("issueTypeId").getAsString(), "stored");
        assertTrue(getList("/scheduled-issue/" + id + "/param").toString().contains("Clean ${fireCount}"));
        // Fire now runs at once and answers one entry per id. On the first fire ${fireCount}
        // becomes 1, giving "Clean 1" with issue type Bug.
        JsonObject fired = ok(rest("POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + id + "]}")).getAsJsonArray().get(0).getAsJsonObject();
        Issue created = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(fired.get("issueKey").getAsString());
        assertEquals("Clean 1 Bug", created.getSummary() + " " + created.getIssueType().getName());

        assertEquals(204, rest("DELETE", "/scheduled-issue/" + id, null).statusCode());
        // After a delete the read answers an error map keyed scheduledJob, and the host jobs are
        // gone.
        assertEquals("{\"scheduledJob\":\"Invalid Scheduled Job ID\"}", errors(rest("GET", "/scheduled-issue/" + id, null)).toString());
        assertTrue(schedulerJobIds(id).isEmpty(), "unscheduled when deleted");
    }

    @Test
    void createAnswersTheValidatorsErrors() {
        String name = unique("Dup");
        createTask(name, "x");
        String task = ",\"issueTypeId\":10000";
        // the project permission check runs before validateCreate and answers for the project
        assertEquals("{\"project\":\"The project does not exist.\"}", errors(rest("POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":99" + task + "}")).toString());
        // OPS does not offer issue type 10001, so the error sits under issuetype.
        assertTrue(errors(rest("POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":" + OPS + ",\"issueTypeId\":10001}")).has("issuetype"), "no Bug in OPS");
        String demo = "\"projectId\":" + DEMO + task;
        assertEquals("Scheduled issue name cannot be empty!", errors(rest("POST", "/scheduled-issue", "{" + demo + "}")).get("scheduledIssueName").getAsString());
        assertEquals("Scheduled issue name already exists on this project!",
                errors(rest("POST", "/scheduled-issue", "{\"name\":\"" + name + "\"," + demo + "}")).get("scheduledIssueName").getAsString());
        // A 201-character name must be rejected under the same key as an empty or duplicate name.
        assertTrue(errors(rest("POST", "/scheduled-issue", "{\"name\":\"" + "x".repeat(201) + "\"," + demo + "}")).has("scheduledIssueName"));
        HttpResponse<String> badCron = rest("POST", "/scheduled-issue", "{\"name\":\"" + unique("c") + "\"," + demo + ",\"triggers\":[" + cron("every monday") + "]}");
        // An unparsable cron answers 400, and the body quotes the expression with its errors.
        assertEquals(400, badCron.statusCode());
        assertTrue(badCron.body().contains("Cron expression 'every monday' errors:"), badCron.body());
    }

    @Test
    void cloneAndBulkCloneAndBulkDisable() {
        String name = unique("Source");
        int id = createTask(name, "s", cron("0 0 9 ? * MON"));
        String cloneName = unique("Clone");
        String clone = "{\"scheduledIssueId\":" + id + ",\"cloneName\":\"" + cloneName + "\",\"cloneDescription\":\"copied\",\"cloneProject\":\"OPS\"}";
        // The answer body is the new scheduled issue's id. The clone gets its own host job.
        int cloneId = ok(rest("POST", "/scheduled-issue/clone", clone)).getAsInt();
        JsonObject cloned = get("/scheduled-issue/" + cloneId);
        assertEquals("OPS copied", cloned.get("projectKey").getAsString() + " " + cloned.get("description").getAsString());
        assertEquals(1, schedulerJobIds(cloneId).size());
        // Repeating the same clone answers 412 because the name is now taken in OPS.
        assertEquals(412, rest("POST", "/scheduled-issue/clone", clone).statusCode(), "the name is taken in OPS now");

        String prefix = unique("B") + "-";
        String bulk = "{\"scheduledIssuesIds\":[" + id + "," + cloneId + "],\"prefix\":\"" + prefix
                + "\",\"cloneProjectKey\":\"DEMO\",\"isContainsPrefixForDesc\":false,\"description\":\"bulk\"}";
        // The bulk clone copies both sources into DEMO under the prefix and answers their new ids.
        // Repeating it answers 412 naming both source names.
        JsonArray ids = ok(rest("POST", "/scheduled-issue/clone/bulk", bulk)).getAsJsonArray();
        assertEquals(2, ids.size());
        HttpResponse<String> again = rest("POST", "/scheduled-issue/clone/bulk", bulk);
        assertEquals(412, again.statusCode());
        assertTrue(again.body().contains(name) && again.body().contains(cloneName), again.body());

        // The ids array is embedded as its JSON text, and the answer must echo it. The new name is
        // prefix plus source name, and the description is plain "bulk" because
        // isContainsPrefixForDesc is false.
        String disable = "{\"scheduledIssuesIds\":" + ids + ",\"disable\":true,\"projectKey\":\"DEMO\"}";
        assertEquals(ids, ok(rest("POST", "/scheduled-issue/changeState/bulk", disable)));
        JsonObject bean = get("/scheduled-issue/" + ids.get(0).getAsInt());
        assertEquals(prefix + name + " bulk true", bean.get("name").getAsString() + " " + bean.get("description").getAsString() + " " + bean.get("disabled"));
        // replace flips every "true" in the body; only the disable flag holds that text, so the
        // jobs are enabled again.
        ok(rest("POST", "/scheduled-issue/changeState/bulk", disable.replace("true", "false")));
        assertFalse(get("/scheduled-issue/" + ids.get(0).getAsInt()).get("disabled").getAsBoolean());
    }

    @Test
    void triggersFieldsParamsShareAndInitialStatuses() {
        int id = createTask(unique("Parts"), "p", cron("0 0 9 ? * MON"));
        // The PUT replaces the single cron trigger with an interval starting tomorrow and an 18:00
        // Warsaw cron. The host must then hold exactly two jobs and no job for the old trigger.
        ok(rest("PUT", "/scheduled-issue/" + id + "/trigger", "[{\"triggerType\":\"INTERVAL\",\"intervalType\":\"WEEKLY\",\"intervalDivider\":2,"
                + "\"startDate\":" + (System.currentTimeMillis() + 86_400_000L) + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 18 * * ?\",\"timeZone\":\"Europe/Warsaw\"}]"));
        JsonArray triggers = getList("/scheduled-issue/" + id + "/trigger");
        assertEquals("INTERVAL", triggers.get(0).getAsJsonObject().get("triggerType").getAsString());
        assertEquals("Europe/Warsaw", triggers.get(1).getAsJsonObject().get("timeZone").getAsString());
        assertEquals(2, schedulerJobIds(id).size(), "one host job a trigger, the old one gone");

        assertTrue(getList("/scheduled-issue/" + id + "/field").toString().contains("\"fieldName\":\"customfield_10004\""));
        assertEquals(2, getList("/scheduled-issue/" + id + "/param").size());
        String issueFields = getList("/scheduled-issue/" + id + "/issue-fields?issueTypeId=10000").toString();
        // The escaped quotes show the field's rendered HTML travels inside a JSON string value.
        assertTrue(issueFields.contains("\"fieldId\":\"summary\"") && issueFields.contains("name=\\\"customfield_10004\\\""), issueFields);

        ok(rest("PUT", "/scheduled-issue/" + id + "/share",
                "{\"everyone\":false,\"lead\":true,\"roles\":[\"Developers\"],\"users\":[{\"key\":\"user\"}],\"groups\":[]}"));
        // Only the role named in the share request may come back checked.
        for (JsonElement role : getList("/scheduled-issue/" + id + "/share/roles")) {
            assertEquals(role.getAsJsonObject().get("name").getAsString().equals("Developers"), role.getAsJsonObject().get("checked").getAsBoolean());
        }
        JsonObject share = get("/scheduled-issue/" + id).getAsJsonObject("scheduledIssueShareBean");
        assertTrue(share.get("lead").getAsBoolean());

        // The initial statuses for DEMO's task type are checked as an exact ordered list.
        assertEquals(List.of("In Progress", "Done"), namesOf(getList("/scheduled-issue/initialStatuses?projectId=" + DEMO + "&issueTypeId=10000")));
    }

    static List<String> namesOf(JsonArray statuses) {
        List<String> names = new ArrayList<>();
        statuses.forEach(s -> names.add(s.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void historyOfCreatedIssuesAndFailedExecutions() {
        int good = createTask(unique("History"), "h");
        // An empty reporter makes this task fail when fired. Results come back in request order,
        // so index 1 is the failed one.
        int bad = create(unique("No reporter"), TASK, "", params("summary", "b"));
        JsonArray fired = ok(rest("POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + good + "," + bad + "]}")).getAsJsonArray();
        assertEquals("FAILED", fired.get(1).getAsJsonObject().get("executionResult").getAsString());
        String key = fired.get(0).getAsJsonObject().get("issueKey").getAsString();
        String issueId = String.valueOf(ComponentAccessor.getComponent(IssueManager.class).getIssueObject(key).getId());
        assertEquals(issueId, fired.get(0).getAsJsonObject().get("issueId").getAsString());

        String selected = "/scheduled-issue/created-issues-selected";
        // Without a scheduledIssueId the endpoint answers nothing. With the date filter, today's
        // creation shows up and tomorrow's date finds nothing.
        assertEquals(0, entries(selected).size(), "no scheduled issue chosen");
        JsonObject entry = entries(selected + "?scheduledIssueId=" + good).get(0).getAsJsonObject();
        assertEquals(key + " " + issueId, entry.get("issueKey").getAsString() + " " + entry.get("issueId").getAsString());
        assertEquals(issueId, entry.getAsJsonArray("createdIssues").get(0).getAsJsonObject().get("issueId").getAsString());
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(1, entries(selected + "/limit?scheduledIssueId=" + good + "&date=" + today).size());
        assertEquals(0, entries(selected + "/limit?scheduledIssueId=" + good + "&date=" + today.plusDays(1)).size());
        assertTrue(entries("/project/created-issues?projectId=" + DEMO + "&limit=500").toString().contains("\"" + key + "\""));

        JsonObject failed = ExecutionTest.failedEntry(bad);
        // The error message ends with the platform line separator, so the comparison appends it.
        assertEquals("The reporter of the scheduled issue no longer exists." + System.lineSeparator(), failed.get("errorMessage").getAsString());
        // The date filter takes epoch milliseconds; one minute back covers the failure just
        // recorded.
        assertTrue(entries("/scheduled-issue/failed-executions/limit?date=" + (System.currentTimeMillis() - 60_000)).toString()
                .contains("\"scheduledJobId\":\"" + bad + "\""));
        HttpResponse<String> noDate = rest("GET", "/scheduled-issue/failed-executions/limit", null);
        assertTrue(noDate.statusCode() == 400 && noDate.body().contains("Missing date param!"), noDate.body());
        // This rest overload sends the call as "user", who gets 403 from the failed-executions
        // listing.
        assertEquals(403, rest("GET", "/scheduled-issue/failed-executions", "user", null).statusCode());
    }

    @Test
    void upcomingExecutionsAsJsonAndCsv() {
        String name = unique("Upcoming");
        int id = createTask(name, "Run ${fireCount}", cron("0 0 6 * * ?"), cron("0 0 18 * * ?"));
        JsonArray three = entries("/scheduled-issue/fire-times-selected?scheduledIssueId=" + id + "&limit=3");
        // Upcoming runs predict the summary for each fire, so ${fireCount} counts 1, 2, 3. With
        // daily crons at 6:00 and 18:00 the first two runs are 12 hours apart.
        assertEquals("[Run 1, Run 2, Run 3]", names(three, "issueSummary"));
        assertEquals(12 * 3_600_000L, three.get(1).getAsJsonObject().get("executionTimestamp").getAsLong()
                - three.get(0).getAsJsonObject().get("executionTimestamp").getAsLong());

        LocalDate inTwoDays = LocalDate.now(ZoneOffset.UTC).plusDays(2);
        int upToEndDate = entries("/scheduled-issue/fire-times-selected/limit?scheduledIssueId=" + id + "&date=" + inTwoDays).size();
        // The count depends on the time of day. For example, at noon UTC it is 18:00 today plus
        // two runs on each of the next two days, which makes 5; the 4 to 6 range covers every
        // starting hour.
        assertTrue(upToEndDate >= 4 && upToEndDate <= 6, "two a day until the end of that day: " + upToEndDate);
        assertTrue(names(entries("/scheduled-issue/fire-times?projectId=" + DEMO + "&limit=100")).contains(name));
        assertTrue(names(entries("/scheduled-issue/fire-times/limit?date=" + inTwoDays)).contains(name));
        HostProjectManager projects = (HostProjectManager) ComponentAccessor.getComponent(ProjectManager.class);
        // Project 19016 is added with DEMO's issue types only to check an empty answer, then
        // deleted through the host REST API so later tests do not see it.
        projects.add(new HostProject(19_016L, "EMPTY", "No scheduled issues", "admin",
                new ArrayList<>(projects.getProjectObj(DEMO).getIssueTypes()), null, "Simple workflow", null, null));
        assertEquals(0, entries("/scheduled-issue/fire-times?projectId=19016&limit=100").size(), "a project without scheduled issues");
        assertEquals(204, TestHost.call("DELETE", "/rest/api/2/project/EMPTY", "admin", "admin", null).statusCode());

        HttpResponse<String> csv = rest("GET", "/scheduled-issue/fire-times-selected/csv?scheduledIssueId=" + id + "&limit=2", null);
        assertEquals("attachment; filename=SchedulerUpcomingExecutions.csv", csv.headers().firstValue("Content-Disposition").orElse(""));
        String[] lines = csv.body().split("\r?\n");
        // The CSV has a header plus one line per run, so limit 2 gives three lines. Empty
        // description, priority and assignee show as empty fields.
        assertEquals(3, lines.length);
        assertEquals("Project_Key,Scheduled_Issue_Name,Execution_Time,Execution_Result,Issue_Summary,Issue_Description,Issue_Type,Priority,Assignee,Reporter,Due_Date", lines[0]);
        assertTrue(lines[1].startsWith("DEMO," + name + ",") && lines[1].contains(",CREATE_ISSUE,Run 1,,Task,,,Administrator,"), lines[1]);
        // The space in the name is encoded as %20 in the query string. The OPS filter on the dated
        // CSV must exclude this DEMO task.
        assertTrue(rest("GET", "/scheduled-issue/fire-times/csv?projectId=" + DEMO + "&limit=100&filterText=" + name.replace(" ", "%20"), null).body().contains(name));
        assertFalse(rest("GET", "/scheduled-issue/fire-times/csv/limit?date=" + inTwoDays + "&filterText=OPS", null).body().contains(name));
        // The dated CSV holds the same runs as the JSON count, plus its header line.
        assertEquals(upToEndDate + 1, rest("GET", "/scheduled-issue/fire-times-selected/csv/limit?scheduledIssueId=" + id + "&date=" + inTwoDays, null)
                .body().split("\r?\n").length);
    }

    static String names(JsonArray entries, String member) {
        // Returns List.toString, e.g. "[Run 1, Run 2, Run 3]", so one assertion can compare a
        // whole column.
        List<String> values = new ArrayList<>();
        entries.forEach(e -> values.add(e.getAsJsonObject().get(member).getAsString()));
        return values.toString();
    }

    @Test
    void withoutALicenceTheCheckedEndpointsAnswer403() {
        int id = createTask(unique("Unpaid"), "u", cron("0 0 9 ? * MON"));
        // Turned off only for this test; the finally block turns it back on so later tests are not
        // left unlicensed.
        TestHost.licensed(false);
        try {
            assertFalse(get("/validations/license").get("valid").getAsBoolean());
            String[][] calls = {
                    {"POST", "/scheduled-issue", "{\"name\":\"n\",\"projectId\":10000,\"issueTypeId\":10000}"},
                    {"POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"name\":\"n\"}"},
                    {"PUT", "/scheduled-issue/" + id + "/trigger", "[]"},
                    {"POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + id + "]}"},
                    {"POST", "/scheduled-issue/clone", "{\"scheduledIssueId\":" + id + ",\"cloneName\":\"c\",\"cloneProject\":\"DEMO\"}"},
                    {"POST", "/scheduled-issue/clone/bulk", "{\"scheduledIssuesIds\":[" + id + "],\"prefix\":\"p\",\"cloneProjectKey\":\"DEMO\"}"},
                    {"POST", "/scheduled-issue/changeState/bulk", "{\"scheduledIssuesIds\":[" + id + "],\"disable\":true,\"projectKey\":\"DEMO\"}"}};
            // Each of the seven write calls must answer 403 with the same licence error body. A
            // read afterwards still works without a licence.
            for (String[] call : calls) {
                HttpResponse<String> response = rest(call[0], call[1], call[2]);
                assertEquals(403, response.statusCode(), call[1]);
                assertEquals("{\"errors\":{\"license\":\"TheScheduler plugin license is invalid\"}}", response.body());
            }
            assertEquals("u", get("/scheduled-issue/" + id).get("summary").getAsString(), "reading needs no licence");
        } finally {
            TestHost.licensed(true);
        }
    }
}
