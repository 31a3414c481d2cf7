/*
 * Checks how scheduled issues behave when their calendar marks the day as a day off, both over the
 * REST API against the shared test host and by calling the execution service directly. Helpers
 * create a DEMO calendar with days off around today, create a scheduled issue, attach the calendar
 * with a new trigger, and read the fire history from FireHistoryService. Scheduled and workflow
 * runs on a day off must record CALENDAR_DAY_OFF without creating an issue. The workflow case also
 * switches the global day-off setting and resets it afterwards. A direct call to
 * checkNextFireAction shows that the day is judged in the time's own zone and that manual runs
 * ignore the calendar.
 */
package pl.com.tt.thescheduler.calendar;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.util.UserManager;
import com.google.gson.JsonObject;
import host.platform.HostEventPublisher;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;
import pl.com.tt.thescheduler.service.FireHistoryService;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.calendar.Calendars.DEMO;
import static pl.com.tt.thescheduler.calendar.Calendars.addDate;
import static pl.com.tt.thescheduler.calendar.Calendars.admin;
import static pl.com.tt.thescheduler.calendar.Calendars.create;
import static pl.com.tt.thescheduler.calendar.Calendars.json;
import static pl.com.tt.thescheduler.calendar.Calendars.unique;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.CALENDAR_DAY_OFF;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.SKIPPED;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.MANUAL;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.SCHEDULED;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.WORKFLOW;
import static pl.com.tt.thescheduler.service.JiraPropertyService.GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF;

/** Scheduled issues whose calendar marks the day off, as ScheduledJobExecutionServiceImpl and CalendarServiceImpl decide. */
class CalendarDayOffExecutionTest {
    /**
     * Issue type and status ids used by the workflow trigger and by startProgressOnNewBug; the
     * trigger matches only a bug moving from TO_DO to IN_PROGRESS.
     */
    private static final String BUG = "10001";
    private static final String TO_DO = "10000";
    private static final String IN_PROGRESS = "3";

    /** A DEMO calendar with yesterday, today and tomorrow (UTC, the triggers' zone here) off. */
    private static int calendarWithTodayOff() {
        int id = create(unique("Days off"), DEMO);
        // Today is taken in UTC because the triggers built here use the UTC zone, so the day
        // checked by the scheduler matches these dates.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Adds three days off, from day -1 to day +1, so a run fired a few seconds from now still
        // lands on a day off even if midnight UTC passes meanwhile; each add must return 200.
        for (int day = -1; day <= 1; day++) {
            assertEquals(200, addDate(id, today.plusDays(day).toString(), "Off").statusCode());
        }
        return id;
    }

    /** A scheduled DEMO task with the summary and the trigger (JSON object, zone UTC); returns its id. */
    private static int scheduledIssue(String summary, String trigger) {
        // The JSON is concatenated by hand, so summary must not contain quotes; the reporter param
        // is set to admin and the trigger object is placed in the triggers array.
        HttpResponse<String> created = admin("POST", "/scheduled-issue", "{\"name\":\"" + unique("Calendar test") + "\","
                + "\"projectId\":" + DEMO + ",\"issueTypeId\":10000,\"params\":[{\"paramName\":\"summary\",\"paramValue\":\""
                + summary + "\"},{\"paramName\":\"reporter\",\"paramValue\":\"admin\"}],\"triggers\":[" + trigger + "]}");
        assertEquals(200, created.statusCode(), created.body());
        return json(created).get("id").getAsInt();
    }

    /** Gives the scheduled issue the calendar and (again) a trigger, as the trigger step of the editor does. */
    private static void setCalendarAndTrigger(int scheduledIssueId, int calendarId, String trigger) {
        // The PUT replaces the triggers with the given array and sets the calendar from the
        // calendarId query parameter in the same request.
        HttpResponse<String> set = admin("PUT", "/scheduled-issue/" + scheduledIssueId + "/trigger?calendarId=" + calendarId, "[" + trigger + "]");
        assertEquals(200, set.statusCode(), set.body());
    }

    private static String runOnce(long inMillis) {
        // executionDate is epoch milliseconds, so runOnce(4000) means four seconds from now.
        return "{\"triggerType\":\"RUN_ONCE\",\"timeZone\":\"UTC\",\"executionDate\":" + (System.currentTimeMillis() + inMillis) + "}";
    }

    private static List<FireHistoryEntry> history(int scheduledIssueId) {
        return TestHost.bean(FireHistoryService.class).getFireHistoryEntryForScheduledJob(scheduledIssueId);
    }

    private static boolean demoHasIssueWithSummary(String summary) {
        return TestHost.call("GET", "/rest/api/2/search?jql=project%20%3D%20DEMO", "admin", "admin", null).body().contains(summary);
    }

    @Test
    void aScheduledRunOnADayOffRecordsCalendarDayOffAndCreatesNoIssue() throws InterruptedException {
        TestHost.licensed(true);
        String summary = unique("Made on a day off");
        // The first trigger is an hour away so nothing can fire before the calendar is attached;
        // the next line swaps it for one firing in four seconds.
        int id = scheduledIssue(summary, runOnce(3_600_000L));
        setCalendarAndTrigger(id, calendarWithTodayOff(), runOnce(4000));

        // Polls at most 200 times at 100 ms each, about 20 seconds, until the first history entry
        // shows up.
        for (int wait = 0; wait < 200 && history(id).isEmpty(); wait++) {
            Thread.sleep(100);
        }

        List<FireHistoryEntry> history = history(id);
        // Exactly one entry is expected: the single run-once trigger fired once and was recorded
        // as a day off.
        assertEquals(1, history.size(), history.toString());
        assertEquals(SCHEDULED, history.get(0).getExecutionType());
        assertEquals(CALENDAR_DAY_OFF, history.get(0).getExecutionResult());
        // A day-off run creates no issue, so the entry has no issue id and no DEMO issue carries
        // the summary.
        assertNull(history.get(0).getIssueId());
        assertFalse(demoHasIssueWithSummary(summary));
    }

    @Test
    void aWorkflowRunOnADayOffFollowsTheProjectsSettingForDaysOff() {
        TestHost.licensed(true);
        JiraPropertyService properties = TestHost.bean(JiraPropertyService.class);
        String summary = unique("Made by a transition");
        String trigger = "{\"triggerType\":\"WORKFLOW\",\"timeZone\":\"UTC\",\"workflowTriggerIssueTypeId\":\"" + BUG
                + "\",\"executeOnAllSourceStatuses\":false,\"sourceStatusId\":\"" + TO_DO
                + "\",\"executeOnAllTargetStatuses\":false,\"targetStatusId\":\"" + IN_PROGRESS + "\"}";
        int id = scheduledIssue(summary, trigger);
        setCalendarAndTrigger(id, calendarWithTodayOff(), trigger);
        try {
            // the default, which the global setting (not editable per project) gives every project: no runs on days off
            properties.setGlobalBooleanProperty(false, false, ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
            // DEMO has no value of its own, so the project property follows the global one, false
            // here.
            assertFalse(properties.getProjectBooleanProperty(DEMO, JiraPropertyService.ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF));
            // This transition fires the workflow trigger on a day off, which must only be recorded
            // as CALENDAR_DAY_OFF.
            startProgressOnNewBug();
            properties.setGlobalBooleanProperty(true, false, ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
            // After the global switch the project reads true, so the second transition below must
            // create the issue.
            assertTrue(properties.getProjectBooleanProperty(DEMO, JiraPropertyService.ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF));
            startProgressOnNewBug();
        } finally {
            // Resets the global setting and deletes the scheduled issue even if an assertion
            // failed, so other tests see the default again.
            properties.setGlobalBooleanProperty(false, false, ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
            admin("DELETE", "/scheduled-issue/" + id, null);
        }

        // History is read after the scheduled issue was deleted; the assertions expect both
        // entries still there, in run order: the day-off run first, then the run that created the
        // issue.
        List<FireHistoryEntry> history = history(id);
        assertEquals(2, history.size(), history.toString());
        assertEquals(WORKFLOW, history.get(0).getExecutionType());
        assertEquals(CALENDAR_DAY_OFF, history.get(0).getExecutionResult());
        assertNull(history.get(0).getIssueId());
        assertEquals(CREATE_ISSUE, history.get(1).getExecutionResult());
        assertTrue(demoHasIssueWithSummary(summary));
    }

    /** Creates a DEMO bug and moves it from To Do to In Progress over the host's REST API, then waits for the listeners. */
    private static void startProgressOnNewBug() {
        MutableIssue bug = ComponentAccessor.getComponent(IssueFactory.class).getIssue();
        bug.setProjectId(DEMO);
        bug.setIssueTypeId(BUG);
        bug.setSummary(unique("Source bug"));
        String key;
        try {
            // The issue is created directly through IssueManager as admin; only its key is needed
            // for the REST transition call.
            key = ComponentAccessor.getComponent(IssueManager.class)
                    .createIssueObject(ComponentAccessor.getComponent(UserManager.class).getUserByName("admin"), bug).getKey();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Transition "11" is posted over the host's REST API, so the workflow listeners run as for
        // a user action; 204 is the success code with no body.
        HttpResponse<String> moved = TestHost.call("POST", "/rest/api/2/issue/" + key + "/transitions", "admin", "admin",
                "{\"transition\":{\"id\":\"11\"}}");
        assertEquals(204, moved.statusCode(), moved.body());
        // Waits up to 10 seconds for the asynchronous event listeners, so the scheduled issue has
        // run and written its history before the caller goes on; a timeout fails the test.
        assertTrue(((HostEventPublisher) ComponentAccessor.getComponent(EventPublisher.class)).awaitAsyncEvents(10, TimeUnit.SECONDS));
    }

    @Test
    void theDayOffIsTheTriggersLocalDayManualRunsIgnoreItAndASkipAfterAManualRunComesFirst() {
        ScheduledJobExecutionService execution = TestHost.bean(ScheduledJobExecutionService.class);
        // An in-memory job with a DEMO project calendar whose only day off is 1 January 2030;
        // nothing is persisted, so the service's decision is tested on its own.
        ScheduledJob job = ScheduledJob.builder().projectId(DEMO)
                .calendar(Calendar.builder().calendarType(CalendarEntity.CalendarType.PROJECT).projectId(DEMO)
                        .calendarDateList(List.of(CalendarDate.builder().description("New Year").date(LocalDate.of(2030, 1, 1)).build()))
                        .build())
                .build();
        ScheduledIssue.Builder scheduledIssue = new ScheduledIssue.Builder();
        scheduledIssue.setProjectId(DEMO);
        scheduledIssue.setIssueTypeId(10000L);
        scheduledIssue.setIncreasePriority(false);
        job.setScheduledIssue(scheduledIssue.build());
        // A trigger with no flags set, so only the calendar and the execution type decide the
        // result.
        Trigger trigger = Trigger.builder().build();
        // 00:30 on 1 January in Warsaw is still 31 December in UTC
        ZonedDateTime warsaw = ZonedDateTime.of(2030, 1, 1, 0, 30, 0, 0, ZoneId.of("Europe/Warsaw"));

        // Warsaw is UTC+1 in winter, so 00:30 local on 1 January is 23:30 UTC on 31 December; the
        // day off is found in the local date.
        assertEquals(CALENDAR_DAY_OFF, execution.checkNextFireAction(job, warsaw, SCHEDULED, trigger));
        // The same instant expressed in UTC falls on 31 December, which is not a day off, so the
        // issue would be created.
        assertEquals(CREATE_ISSUE, execution.checkNextFireAction(job, warsaw.withZoneSameInstant(ZoneOffset.UTC), SCHEDULED, trigger));
        // A manual run is not checked against the calendar and creates the issue even on the day
        // off.
        assertEquals(CREATE_ISSUE, execution.checkNextFireAction(job, warsaw, MANUAL, trigger));
        Trigger skipping = Trigger.builder().skipScheduledExecutionAfterManual(true).recentManualExecutionSj(true).build();
        // With a recent manual run and skipping enabled, the result is SKIPPED although the day is
        // also off, so the skip check comes before the calendar check.
        assertEquals(SKIPPED, execution.checkNextFireAction(job, warsaw, SCHEDULED, skipping));
    }

    @Test
    void deletingACalendarKeepsItsScheduledIssuesWithoutACalendar() {
        TestHost.licensed(true);
        int calendar = calendarWithTodayOff();
        int id = scheduledIssue(unique("Kept"), runOnce(3_600_000L));
        // Both triggers are an hour away so no run fires while the calendar is deleted.
        setCalendarAndTrigger(id, calendar, runOnce(3_600_000L));

        assertEquals(200, admin("DELETE", "/calendar/" + calendar, null).statusCode());

        HttpResponse<String> kept = admin("GET", "/scheduled-issue/" + id, null);
        assertEquals(200, kept.statusCode(), kept.body());
        JsonObject scheduledIssue = json(kept);
        // The scheduled issue survives the calendar's deletion and now reports a JSON null
        // calendar.
        assertTrue(scheduledIssue.get("calendar").isJsonNull(), kept.body());
        admin("DELETE", "/scheduled-issue/" + id, null);
    }
}
