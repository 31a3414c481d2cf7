/*
 * Runs scheduled issues end to end on the test host. Scheduled issues are created over the
 * plug-in's REST API with Fixture. They are then fired on demand, run by the host scheduler
 * (through runNow or by waiting), or started by a workflow transition sent to the host's own REST
 * API. Each test then reads the fire history from the plug-in and the created issues from the
 * host. The host's scheduler and event publisher come from ComponentAccessor and are cast to the
 * host classes, which provide runNow and awaitAsyncEvents.
 */
package pl.com.tt.thescheduler.scheduling;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.platform.HostEventPublisher;
import host.platform.HostSchedulerService;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;

/** Issues created on schedule, on demand and on workflow transitions, with the host's scheduler and event publisher. */
class ExecutionTest {

    /**
     * The cast succeeds only when the registered SchedulerService is the host's
     * HostSchedulerService; any other implementation raises a ClassCastException.
     */
    static HostSchedulerService scheduler() {
        return (HostSchedulerService) ComponentAccessor.getComponent(SchedulerService.class);
    }

    /** The host jobs of a scheduled issue, by their schedule type. */
    static JobId hostJob(int scheduledIssueId, Schedule.Type type) {
        // A scheduled issue can own several host jobs, for example one cron and one interval
        // trigger. The first job whose schedule type matches is returned, and an AssertionError is
        // thrown if none matches.
        for (String id : ScheduledIssueResourceTest.schedulerJobIds(scheduledIssueId)) {
            JobId jobId = JobId.of(id);
            if (scheduler().getJobDetails(jobId).getSchedule().getType() == type) {
                return jobId;
            }
        }
        throw new AssertionError("no " + type + " job for " + scheduledIssueId);
    }

    /** The fire history of a scheduled issue, newest first. */
    static JsonArray history(int scheduledIssueId) {
        // Up to 50 entries are read. latest relies on index 0 being the newest, and it throws if
        // the history is empty.
        return entries("/scheduled-issue/created-issues-selected?scheduledIssueId=" + scheduledIssueId + "&limit=50");
    }

    static JsonObject latest(int scheduledIssueId) {
        return history(scheduledIssueId).get(0).getAsJsonObject();
    }

    static String result(JsonObject entry) {
        // Joins the execution type and result with a space, for example "MANUAL CREATE_ISSUE" or
        // "SCHEDULED SKIPPED".
        return entry.get("executionType").getAsString() + " " + entry.get("executionResult").getAsString();
    }

    /** The issue's fields as the host's REST API gives them. */
    static JsonObject hostIssue(String key) {
        // The host's issue API is called as admin with password admin. Only the fields object is
        // returned.
        String body = TestHost.call("GET", "/rest/api/2/issue/" + key, "admin", "admin", null).body();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("fields");
    }

    static String fireNow(int scheduledIssueId) {
        // The fire path takes a list of ids and answers with an array of entries. With one id
        // sent, entry 0 is its result. It must be a manual creation, and the new issue's key is
        // returned.
        JsonObject entry = ok(rest("POST", "/scheduled-issue/fire", "{\"scheduledIssueIdsToExecute\":[" + scheduledIssueId + "]}"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("MANUAL CREATE_ISSUE", result(entry));
        return entry.get("issueKey").getAsString();
    }

    @Test
    void aRunOnceTriggerAndFireNowCreateTheIssueWithItsFieldsSubtasksLinksAndStatus() throws InterruptedException {
        // The summary and description use ${...} templates. "createLinked":"LAST" with link type
        // 10000 links each new issue to the previous one. The due date is given as 20/Jan/27 and
        // is read back later as 2027-01-20.
        int id = create(unique("Monthly"), TASK, "\"createLinked\":\"LAST\",\"createLinkedType\":\"10000\"",
                params("summary", "Report ${fireCount} of ${createdDate.year}", "description", "Due ${dueDate.month} ${unknown}",
                        "reporter", "admin", "assignee", "user", "priority", "2", "duedate", "20/Jan/27",
                        "customfield_10004", "note", "customfield_10002", "user"),
                cron("0 0 9 ? * MON"));
        // The subtask template is added over REST to the scheduled job just created, with its own
        // ${fireCount} summary.
        ok(rest("POST", "/scheduled-issue-subtask?scheduledJobId=" + id + "&subtaskTypeId=" + SUBTASK,
                params("summary", "Part of ${fireCount}", "reporter", "admin")));
        // The initial status is set through the services, not REST. The host reads status "3" back
        // as In Progress.
        ScheduledJob job = TestHost.bean(ScheduledJobService.class).read(id);
        job.getScheduledIssue().setInitialStatus(ComponentAccessor.getComponent(StatusManager.class).getStatus("3"));
        TestHost.bean(ScheduledIssueService.class).update(job.getScheduledIssue());

        // The first fire has fireCount 1 and there is no earlier issue, so the summary is "Report
        // 1 of" the current year and the issue has no links.
        String first = fireNow(id);
        assertEquals("Report 1 of " + Year.now(), hostIssue(first).get("summary").getAsString());
        assertEquals("[]", hostIssue(first).get("issuelinks").toString(), "no earlier issue to link to");

        // The cron trigger is replaced by a single UTC run four seconds from now.
        ok(rest("PUT", "/scheduled-issue/" + id + "/trigger", "[{\"triggerType\":\"RUN_ONCE\",\"executionDate\":"
                + (System.currentTimeMillis() + 4000) + ",\"timeZone\":\"UTC\"}]"));
        // Polls every 100 ms, up to 250 times (about 25 s), until a second history entry appears.
        for (int i = 0; i < 250 && history(id).size() < 2; i++) {
            Thread.sleep(100);
        }
        JsonObject entry = latest(id);
        assertEquals("SCHEDULED CREATE_ISSUE", result(entry));
        String second = entry.get("issueKey").getAsString();
        JsonObject issue = hostIssue(second);
        assertEquals("Report 2 of " + Year.now(), issue.get("summary").getAsString());
        // ${dueDate.month} is filled in as January, while the unknown ${unknown} stays as written.
        assertEquals("Due January ${unknown}", issue.get("description").getAsString());
        // Each entry is split at its first space only, so values that contain spaces, such as "In
        // Progress" and the due-date time, stay whole.
        for (String field : new String[]{"project DEMO", "issuetype Task", "status In Progress", "priority High", "assignee user",
                "reporter admin", "duedate 2027-01-20 00:00:00.0", "customfield_10004 note", "customfield_10002 user"}) {
            String[] nameValue = field.split(" ", 2);
            assertEquals(nameValue[1], issue.get(nameValue[0]).getAsString(), nameValue[0]);
        }
        // Because of createLinked LAST, the second issue has exactly one link: Relates to the
        // first issue.
        assertEquals("[\"Relates " + first + "\"]", issue.get("issuelinks").toString());
        JsonArray subtasks = issue.getAsJsonArray("subtasks");
        assertEquals(1, subtasks.size());
        // The subtask's summary shows fireCount 2, and its parent is the second issue.
        JsonObject subtask = hostIssue(subtasks.get(0).getAsString());
        assertEquals("Part of 2", subtask.get("summary").getAsString());
        assertEquals(second, subtask.get("parent").getAsString());

        // After the run, fireCount is 2, there is no next fire time, and the host has no jobs left
        // for this scheduled issue.
        JsonObject bean = get("/scheduled-issue/" + id);
        assertEquals(2, bean.get("fireCount").getAsInt());
        assertTrue(bean.get("nextFireTime").isJsonNull());
        assertTrue(ScheduledIssueResourceTest.schedulerJobIds(id).isEmpty(), "a run-once job is done after its run");
    }

    @Test
    void cronAndIntervalTriggersGetHostJobsAtLaunchAndWhenSavedAndTheirRunsCreateIssues() {
        // The start is one hour ago. DAILY with a divider of 2 gives an interval of 2 × 86,400,000
        // = 172,800,000 ms, so the first run is expected at start + 172,800,000 ms.
        long start = System.currentTimeMillis() - 3_600_000L;
        int id = createTask(unique("Every other day"), "Interval ${fireCount}", cron("0 15 10 ? * MON-FRI"),
                "{\"triggerType\":\"INTERVAL\",\"intervalType\":\"DAILY\",\"intervalDivider\":2,\"startDate\":" + start + "}");
        Schedule cron = scheduler().getJobDetails(hostJob(id, Schedule.Type.CRON_EXPRESSION)).getSchedule();
        assertEquals("0 15 10 ? * MON-FRI", cron.getCronExpression());
        assertEquals("UTC", cron.getTimeZone().getID());
        // intervalJob is looked up before the unschedule and is reused after scheduleAllJobs. This
        // relies on the rescheduled job getting the same id.
        JobId intervalJob = hostJob(id, Schedule.Type.INTERVAL);
        Schedule interval = scheduler().getJobDetails(intervalJob).getSchedule();
        assertEquals(2 * 86_400_000L, interval.getIntervalInMillis());
        assertEquals(start + 2 * 86_400_000L, interval.getFirstRunTime().getTime(), "the next run on the start's grid");

        JobScheduler jobScheduler = TestHost.bean(JobScheduler.class);
        // Unscheduling removes both host jobs, and scheduleAllJobs creates them again, two in all.
        jobScheduler.unScheduleJob(id);
        assertTrue(ScheduledIssueResourceTest.schedulerJobIds(id).isEmpty());
        jobScheduler.scheduleAllJobs(); // what the plug-in's launch does
        assertEquals(2, ScheduledIssueResourceTest.schedulerJobIds(id).size());

        // Running the interval job creates "Interval 1". Afterwards its next run is still start +
        // 2 days, which is the same point on the start's grid.
        assertTrue(scheduler().runNow(intervalJob));
        JsonObject entry = latest(id);
        assertEquals("SCHEDULED CREATE_ISSUE", result(entry));
        assertEquals("Interval 1", hostIssue(entry.get("issueKey").getAsString()).get("summary").getAsString());
        assertEquals(start + 2 * 86_400_000L, scheduler().getJobDetails(intervalJob).getNextRunTime().getTime(), "rescheduled on its grid");

        // Running the cron job adds a second history entry.
        assertTrue(scheduler().runNow(hostJob(id, Schedule.Type.CRON_EXPRESSION)));
        assertEquals(2, history(id).size());
    }

    @Test
    void aWorkflowTriggerFiresWhenAnIssueOfItsProjectMovesBetweenItsStatuses() {
        // This scheduled issue serves only to create the Task that will be moved through the
        // workflow. It has no trigger.
        int source = createTask(unique("Source issue"), "to be started");
        // The workflow trigger watches issue type 10000 moving from status 10000 to status 3. When
        // that happens it creates a Bug in DEMO.
        int id = create(unique("On start"), BUG, "", params("summary", "Follow-up ${fireCount}", "reporter", "admin"),
                "{\"triggerType\":\"WORKFLOW\",\"workflowTriggerIssueTypeId\":\"10000\",\"executeOnAllSourceStatuses\":false,"
                        + "\"sourceStatusId\":\"10000\",\"executeOnAllTargetStatuses\":false,\"targetStatusId\":\"3\"}");
        // The workflow-triggered scheduled issue is deleted in the finally block, so it does not
        // stay active after the test, even if an assertion fails.
        try {
            assertTrue(ScheduledIssueResourceTest.schedulerJobIds(id).isEmpty(), "no time schedule for a workflow trigger");
            String key = fireNow(source);
            // Transition 11 moves the source issue into the watched target status. The host
            // answers 204.
            assertEquals(204, transition(key, "11"));
            JsonObject entry = latest(id);
            assertEquals("WORKFLOW CREATE_ISSUE", result(entry));
            // The history entry records which issue's transition started the run.
            assertEquals(key, entry.getAsJsonObject("transitionSource").get("issueKey").getAsString());
            JsonObject created = hostIssue(entry.get("issueKey").getAsString());
            assertEquals("Bug", created.get("issuetype").getAsString());
            assertEquals("Follow-up 1", created.get("summary").getAsString());

            // A second move, whose source status is not the watched one, must leave the history at
            // a single entry.
            assertEquals(204, transition(key, "41")); // In Progress -> Done: not the trigger's move
            assertEquals(1, history(id).size());
        } finally {
            rest("DELETE", "/scheduled-issue/" + id, null);
        }
    }

    /**
     * Posts the transition as admin. It then waits up to 10 s for the publisher's asynchronous
     * events and asserts that the wait did not time out. This way the trigger's handling has
     * finished before the caller reads the history.
     */
    static int transition(String key, String action) {
        int status = TestHost.call("POST", "/rest/api/2/issue/" + key + "/transitions", "admin", "admin",
                "{\"transition\":{\"id\":\"" + action + "\"}}").statusCode();
        assertTrue(((HostEventPublisher) ComponentAccessor.getComponent(EventPublisher.class)).awaitAsyncEvents(10, TimeUnit.SECONDS));
        return status;
    }

    @Test
    void underTheUnpaidLicenceAScheduledRunRecordsFailed() {
        int id = createTask(unique("Unpaid run"), "u", cron("0 0 9 ? * MON"));
        // The licence is turned off only around the run, and the finally block turns it back on
        // even if runNow throws.
        TestHost.licensed(false);
        try {
            // runNow still returns true; the failure appears only in the history.
            assertTrue(scheduler().runNow(hostJob(id, Schedule.Type.CRON_EXPRESSION)));
        } finally {
            TestHost.licensed(true);
        }
        JsonObject failed = failedEntry(id);
        assertEquals("SCHEDULED FAILED", result(failed));
        // The error message names the scheduled job by id. The failed entry has no issue key.
        assertEquals("Scheduled Job ID '" + id + "': CANNOT EXECUTE - EXPIRED TRIAL LICENSE", failed.get("errorMessage").getAsString());
        assertTrue(failed.get("issueKey").isJsonNull());
    }

    /** The newest failed execution of a scheduled issue. */
    static JsonObject failedEntry(int scheduledIssueId) {
        // Returns the first entry of the failed-executions listing whose scheduledJobId, compared
        // as text, equals the given id. It throws an AssertionError if there is none.
        for (var entry : entries("/scheduled-issue/failed-executions")) {
            if (entry.getAsJsonObject().get("scheduledJobId").getAsString().equals(String.valueOf(scheduledIssueId))) {
                return entry.getAsJsonObject();
            }
        }
        throw new AssertionError("no failed execution of " + scheduledIssueId);
    }

    @Test
    void aRunAfterFireNowIsSkippedOnceWhenTheTriggerAsksForIt() {
        // skipScheduledExecutionAfterManual makes a fire-now mark the trigger, so the next
        // scheduled run is skipped.
        int id = createTask(unique("Skip"), "s", "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"skipScheduledExecutionAfterManual\":true}");
        JobId job = hostJob(id, Schedule.Type.CRON_EXPRESSION);
        fireNow(id);
        // After fire-now, the trigger carries recentManualExecutionSj and the scheduled issue's
        // state is SKIPPING.
        assertTrue(getList("/scheduled-issue/" + id + "/trigger").get(0).getAsJsonObject().get("recentManualExecutionSj").getAsBoolean());
        assertEquals("SKIPPING", get("/scheduled-issue/" + id).get("state").getAsString());

        // The first scheduled run is skipped and creates no issue, which uses up the mark: the
        // state returns to ACTIVE. The second run creates an issue again.
        scheduler().runNow(job);
        assertEquals("SCHEDULED SKIPPED", result(latest(id)));
        assertTrue(latest(id).get("issueKey").isJsonNull());
        assertEquals("ACTIVE", get("/scheduled-issue/" + id).get("state").getAsString(), "the mark is used up");
        scheduler().runNow(job);
        assertEquals("SCHEDULED CREATE_ISSUE", result(latest(id)));
    }

    @Test
    void increasePriorityRaisesTheLastIssueUntilTheHighestThenDoesNothing() {
        // With increasePriority, scheduled runs raise the last created issue's priority instead of
        // creating new issues. Priority 3 starts as Medium.
        int id = create(unique("Escalate"), TASK, "\"increasePriority\":true",
                params("summary", "e", "reporter", "admin", "priority", "3"), cron("0 0 9 ? * MON"));
        JobId job = hostJob(id, Schedule.Type.CRON_EXPRESSION);
        String key = fireNow(id);
        assertEquals("Medium", hostIssue(key).get("priority").getAsString());
        List<String> steps = new ArrayList<>();
        // Three runs take the issue to High, then Highest, and the third finds nothing to raise:
        // NONE, with no key. Together with the manual fire, the history holds 4 entries.
        for (int i = 0; i < 3; i++) {
            scheduler().runNow(job);
            JsonObject entry = latest(id);
            steps.add(result(entry) + " " + (entry.get("issueKey").isJsonNull() ? "-" : entry.get("issueKey").getAsString())
                    + " " + hostIssue(key).get("priority").getAsString());
        }
        assertEquals(List.of("SCHEDULED INCREASE_PRIORITY " + key + " High", "SCHEDULED INCREASE_PRIORITY " + key + " Highest",
                "SCHEDULED NONE - Highest"), steps);
        assertEquals(4, history(id).size());
    }
}
