/*
 * Checks the rules behind each run through services fetched from TestHost as beans. These are the
 * action ScheduledJobExecutionService picks for an upcoming run, whether CreateIssueJobRunner
 * honours a trigger's start and end dates and a disabled job, the errors TriggerService reports,
 * the next fire times and host schedules each trigger type computes, and how InterpolationService
 * fills variables. Small static helpers build jobs, recent issues, triggers and runner configs so
 * that each assertion states one case on one line. Some tests also go through the REST endpoints
 * and the host scheduler, so they depend on the shared host state that Fixture sets up.
 */
package pl.com.tt.thescheduler.scheduling;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import host.issues.HostResolution;
import host.issues.IssueImpl;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.TriggerEntity.IntervalType;
import pl.com.tt.thescheduler.model.ao.TriggerEntity.TriggerType;
import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.CreateIssueJobRunner;
import pl.com.tt.thescheduler.service.jobrunners.JobParameters;
import pl.com.tt.thescheduler.service.triggers.TriggerHandlerProvider;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.*;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.*;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;

/** The rules the runs rest on: next-fire decisions, the runner's window, trigger validation and schedules, interpolation. */
class RulesTest {
    /**
     * Triggers fall back to this zone when they set none, so a cron hour such as 9 maps to a fixed
     * instant whatever the JVM's default zone is.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Expects ISO-8601 text with a zone suffix, e.g. "2030-01-31T10:00:00Z". Instant.parse throws
     * DateTimeParseException on anything else, which fails the test at once.
     */
    private static Timestamp at(String instant) {
        return Timestamp.from(Instant.parse(instant));
    }

    /**
     * Builds a job in the DEMO project with no triggers. The three flags go positionally into
     * ScheduledIssue. The decisions tested below show that increase turns on priority raising,
     * whenResolved creates a new issue when the recent one is resolved, and whenMax creates one
     * when the recent issue is already at the highest priority.
     */
    private static ScheduledJob job(boolean increase, boolean whenResolved, boolean whenMax) {
        ScheduledIssue issue = new ScheduledIssue(null, 10000L, new HashMap<>(), new HashMap<>(), increase, whenResolved, whenMax,
                IssuesInterface.CreateLinkedType.NONE, null, null, null);
        return ScheduledJob.builder().projectId(DEMO).disabled(false).scheduledIssue(issue).triggers(List.of()).build();
    }

    /**
     * The issue stands for the job's most recent earlier issue. The cast assumes TestHost's
     * IssueFactory returns an IssueImpl; any other type would throw ClassCastException.
     */
    private static MutableIssue recent(String priorityId, boolean resolved) {
        MutableIssue issue = TestHost.bean(IssueFactory.class).getIssue();
        issue.setPriorityId(priorityId);
        ((IssueImpl) issue).setResolution(resolved ? HostResolution.DONE : null);
        return issue;
    }

    /** The action for a run of the job, with the trigger's skip flag and fire-now mark, as the n-th upcoming run. */
    private static ExecutionResult next(ScheduledJob job, MutableIssue recent, boolean skip, boolean firedNow, int n, ExecutionType type) {
        // Only the skip flag and the fire-now mark vary between calls. The daily 9:00 UTC cron is
        // fixed, and the current time is passed as the moment of the run.
        Trigger trigger = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").timeZone(UTC)
                .skipScheduledExecutionAfterManual(skip).recentManualExecutionSj(firedNow).build();
        return TestHost.bean(ScheduledJobExecutionService.class).checkNextFireAction(job, recent, ZonedDateTime.now(), type, trigger, n);
    }

    @Test
    void priorityIncreaseDecisions() {
        // With priority raising on, priority "3" unresolved is raised. The same job on "1" gives
        // NONE, which marks "1" as the top. A resolved issue is still raised unless whenResolved
        // is set, even for a WORKFLOW run. A null recent issue or raising turned off always means
        // creating an issue.
        assertEquals(INCREASE_PRIORITY, next(job(true, false, false), recent("3", false), false, false, 0, SCHEDULED));
        assertEquals(INCREASE_PRIORITY, next(job(true, false, false), recent("3", true), false, false, 0, WORKFLOW), "resolved, not asked to create");
        assertEquals(CREATE_ISSUE, next(job(true, true, false), recent("3", true), false, false, 0, SCHEDULED), "resolved, asked to create");
        assertEquals(NONE, next(job(true, false, false), recent("1", false), false, false, 0, SCHEDULED), "already the highest");
        assertEquals(CREATE_ISSUE, next(job(true, false, true), recent("1", false), false, false, 0, SCHEDULED), "highest, asked to create");
        assertEquals(CREATE_ISSUE, next(job(true, false, false), null, false, false, 0, SCHEDULED), "no earlier issue");
        assertEquals(CREATE_ISSUE, next(job(false, false, false), recent("3", false), false, false, 0, SCHEDULED));
    }

    @Test
    void skipAfterFireNowDecisions() {
        // A skip flag plus a recent fire-now skips run 0 only. Run 1 still creates, and so does a
        // missing fire-now mark. A MANUAL run on a priority-"1" issue creates an issue where a
        // SCHEDULED run would give NONE.
        assertEquals(SKIPPED, next(job(true, false, false), recent("3", false), true, true, 0, SCHEDULED));
        assertEquals(CREATE_ISSUE, next(job(false, false, false), null, true, true, 1, SCHEDULED), "only the first upcoming run");
        assertEquals(CREATE_ISSUE, next(job(false, false, false), null, true, false, 0, SCHEDULED), "no fire now before");
        assertEquals(CREATE_ISSUE, next(job(true, false, false), recent("1", false), true, true, 0, MANUAL), "fire now always creates");
    }

    @Test
    void theRunnerRunsOnlyEnabledJobsInsideTheTriggersWindow() {
        // 86_400_000 ms is one day, so notYet starts tomorrow and over ended yesterday. The third
        // trigger has no window at all.
        long now = System.currentTimeMillis();
        String notYet = "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"startDate\":" + (now + 86_400_000L) + "}";
        String over = "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"endDate\":" + (now - 86_400_000L) + "}";
        int id = createTask(unique("Window"), "w", notYet, over, cron("0 0 9 ? * MON"));
        // The indexes below rely on read returning the triggers in the order they were passed to
        // createTask.
        List<Trigger> triggers = TestHost.bean(ScheduledJobService.class).read(id).getTriggers();
        // No scheduled issue has id 987654, so the runner reports failure rather than throwing.
        assertFalse(run(987654, triggers.get(0).getId()).isSuccess(), "no such scheduled issue");
        assertTrue(run(id, triggers.get(0).getId()).isSuccess());
        // The out-of-window runs are not asserted as failures; the history count is what shows
        // that nothing ran.
        run(id, triggers.get(1).getId());
        assertEquals(0, ExecutionTest.history(id).size(), "before its start and after its end nothing runs");
        run(id, triggers.get(2).getId());
        assertEquals(1, ExecutionTest.history(id).size());
        // The edit sends only id and disabled. The run still answers success, yet the history
        // stays at one entry.
        ok(rest("POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"disabled\":true}"));
        assertTrue(run(id, triggers.get(2).getId()).isSuccess());
        assertEquals(1, ExecutionTest.history(id).size(), "a disabled job does not run");
    }

    private static JobRunnerResponse run(int scheduledIssueId, int triggerId) {
        // The parameters object is stored under JOB_PARAMETERS_KEY with the scheduled job and
        // trigger ids. The lambda hands this config to runJob as the request, just as the host
        // scheduler would.
        JobConfig config = JobConfig.forJobRunnerKey(JobRunnerKey.of("The Scheduler Plugin")).withParameters(Map.of(
                JobParameters.JOB_PARAMETERS_KEY, JobParameters.builder().scheduledJobId(scheduledIssueId).triggerId(triggerId).build()));
        return TestHost.bean(CreateIssueJobRunner.class).runJob(() -> config);
    }

    @Test
    void invalidOrSpentTriggersGetNoHostJob() {
        int id = createTask(unique("Spent"), "s", cron("0 0 9 ? * MON"));
        // One minute in the past, so the RUN_ONCE date and the end date have both already passed.
        long past = System.currentTimeMillis() - 60_000L;
        // The PUT replaces all triggers with four. The first has an unparsable cron, the second
        // and third are already spent, and only the TUE cron can fire, so exactly one host job
        // with that cron must remain.
        ok(rest("PUT", "/scheduled-issue/" + id + "/trigger", "[{\"triggerType\":\"CRON\",\"cronExpression\":\"not a cron\",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"RUN_ONCE\",\"executionDate\":" + past + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"endDate\":" + past + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * TUE\",\"timeZone\":\"UTC\"}]"));
        List<String> jobs = ScheduledIssueResourceTest.schedulerJobIds(id);
        assertEquals(1, jobs.size(), jobs.toString());
        assertEquals("0 0 9 ? * TUE", ExecutionTest.scheduler().getJobDetails(JobId.of(jobs.get(0))).getSchedule().getCronExpression());
    }

    private static Set<String> triggerErrors(Trigger.TriggerBuilder trigger) {
        // Only the keys of the error map, i.e. field names, are returned, so assertions compare
        // which fields failed and never the messages.
        return TestHost.bean(TriggerService.class).validateTrigger(trigger.build(), DEMO).getErrorCollection().getErrors().keySet();
    }

    @Test
    void triggerValidation() {
        // The same builder is reused across assertions, so settings carry over. In the next check
        // the start of 2030-02-01 sits after the end of 2030-01-01 still set here, and both fields
        // are flagged. An equal start and end pass.
        Trigger.TriggerBuilder cron = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?");
        assertEquals(Set.of(), triggerErrors(cron.startDate(at("2030-01-01T00:00:00Z")).endDate(at("2030-01-01T00:00:00Z"))));
        assertEquals(Set.of("startDate", "endDate"), triggerErrors(cron.startDate(at("2030-02-01T00:00:00Z"))));
        // Hour 25 cannot parse, and a missing expression fails on the same field. An INTERVAL
        // trigger needs a startDate and a RUN_ONCE trigger needs an executionDate.
        assertEquals(Set.of("cronExpression"), triggerErrors(Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 25 * * ?")));
        assertEquals(Set.of("cronExpression"), triggerErrors(Trigger.builder().triggerType(TriggerType.CRON)));
        assertEquals(Set.of("startDate"), triggerErrors(Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.DAILY).intervalDivider(1)));
        assertEquals(Set.of("executionDate"), triggerErrors(Trigger.builder().triggerType(TriggerType.RUN_ONCE)));
        Trigger.TriggerBuilder workflow = Trigger.builder().triggerType(TriggerType.WORKFLOW).workflowTriggerIssueTypeId("10000")
                .executeOnAllSourceStatuses(false).sourceStatusId("10000").executeOnAllTargetStatuses(false).targetStatusId("3");
        assertEquals(Set.of(), triggerErrors(workflow));
        // The reused workflow builder keeps target id 999 in the next check. Setting all target
        // statuses makes the id irrelevant, so no error is reported.
        assertEquals(Set.of("targetStatus"), triggerErrors(workflow.targetStatusId("999")));
        assertEquals(Set.of(), triggerErrors(workflow.executeOnAllTargetStatuses(true)), "all target statuses: the id is not checked");
        // 4242 is not a host project, so the project check fails even though the trigger itself is
        // valid.
        assertFalse(TestHost.bean(TriggerService.class).validateTrigger(workflow.build(), 4242L).isProjectValid());
    }

    private static Instant nextAfter(Trigger.TriggerBuilder trigger, String instant) throws Exception {
        // The time zone defaults to UTC only when the trigger sets none. A Warsaw trigger keeps
        // its own zone.
        Trigger built = trigger.timeZone(trigger.build().getTimeZone() == null ? UTC : trigger.build().getTimeZone()).build();
        // The handler is chosen by trigger type. An empty Optional becomes null, meaning the
        // trigger has no further fire.
        return TestHost.bean(TriggerHandlerProvider.class).getTriggerHandler(built.getTriggerType())
                .calculateNextFireTimeForTrigger(built, at(instant)).map(Timestamp::toInstant).orElse(null);
    }

    @Test
    void nextFireTimesAndSchedulesOfTheTriggers() throws Exception {
        Trigger.TriggerBuilder monthly = Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.MONTHLY).intervalDivider(1)
                .startDate(at("2030-01-31T10:00:00Z"));
        assertEquals(Instant.parse("2030-01-31T10:00:00Z"), nextAfter(monthly, "2030-01-01T00:00:00Z"), "before the start: the start");
        // 2030 is not a leap year, so the 31st clamps to February 28. The next month returns to
        // the start's day, the 31st.
        assertEquals(Instant.parse("2030-02-28T10:00:00Z"), nextAfter(monthly, "2030-01-31T10:00:00Z"), "clamped to the month's end");
        assertEquals(Instant.parse("2030-03-31T10:00:00Z"), nextAfter(monthly, "2030-02-28T10:00:00Z"), "back to the start's day");
        assertEquals(Instant.parse("2030-03-31T10:00:00Z"), nextAfter(monthly, "2030-03-29T00:00:00Z"), "after the 28th, still the 31st");
        Trigger.TriggerBuilder everyOtherYear = Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.YEARLY).intervalDivider(2)
                .startDate(at("2030-06-01T10:00:00Z"));
        // Every other year from 2030 gives the cycle 2030, 2032, 2034. After July 2033 the 2032
        // date has passed, so the next fire is 2034-06-01.
        assertEquals(Instant.parse("2034-06-01T10:00:00Z"), nextAfter(everyOtherYear, "2033-07-01T00:00:00Z"), "on the start year's cycle");
        Trigger.TriggerBuilder weekly = Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.WEEKLY).intervalDivider(2)
                .startDate(at("2030-01-07T08:00:00Z")).endDate(at("2030-02-01T00:00:00Z"));
        // Every two weeks from Jan 7 gives Jan 21 next. The following fire, Feb 4, is after the
        // Feb 1 end date, so nothing is returned.
        assertEquals(Instant.parse("2030-01-21T08:00:00Z"), nextAfter(weekly, "2030-01-07T08:00:00Z"));
        assertNull(nextAfter(weekly, "2030-01-21T08:00:00Z"), "past the end date");
        Trigger.TriggerBuilder warsaw = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").timeZone(TimeZone.getTimeZone("Europe/Warsaw"))
                .startDate(at("2030-07-01T07:00:00Z")).endDate(at("2030-07-02T07:00:00Z"));
        // Warsaw is UTC+2 in July, so 9:00 local is 07:00Z. The start instant itself counts as a
        // fire, and a fire exactly at the end date is kept.
        assertEquals(Instant.parse("2030-07-01T07:00:00Z"), nextAfter(warsaw, "2030-01-01T00:00:00Z"), "the start itself, 9:00 in Warsaw");
        assertEquals(Instant.parse("2030-07-02T07:00:00Z"), nextAfter(warsaw, "2030-07-01T07:00:00Z"), "a fire at the end date is kept");
        Trigger.TriggerBuilder once = Trigger.builder().triggerType(TriggerType.RUN_ONCE).executionDate(at("2030-01-01T00:00:00Z"));
        assertNull(nextAfter(once, "2030-01-01T00:00:00Z"), "its own time has passed");

        TriggerService triggers = TestHost.bean(TriggerService.class);
        // From Feb 10 the first run is Feb 28 10:00. The interval is the 31 days to Mar 31
        // (2,678,400,000 ms), not a fixed month, so the schedule must be rebuilt after each run.
        Schedule schedule = triggers.getTriggerSchedule(monthly.timeZone(UTC).build(), at("2030-02-10T00:00:00Z")).get();
        assertEquals(Instant.parse("2030-02-28T10:00:00Z"), schedule.getFirstRunTime().toInstant());
        assertEquals(31 * 86_400_000L, schedule.getIntervalInMillis(), "to the next run only, rebuilt after each run");
        assertTrue(triggers.getTriggerSchedule(once.timeZone(UTC).build(), at("2030-01-02T00:00:00Z")).isEmpty());
    }

    @Test
    void interpolationOfVariables() {
        InterpolationService interpolation = TestHost.bean(InterpolationService.class);
        // fireCount 4 renders as 5, the number of the coming fire. Every occurrence of a variable
        // is replaced, while the unknown ${nope} is left as written.
        FireHistoryVariables values = FireHistoryVariables.builder().fireCount(4)
                .creationDate(Date.from(Instant.parse("2030-03-05T12:00:00Z"))).dueDate(Date.from(Instant.parse("2030-12-24T12:00:00Z"))).build();
        assertEquals("#5 2030-03-05 March/3 December 2030 ${nope} #5", interpolation.interpolateVariables("#${fireCount} ${createdDate.format(yyyy-MM-dd)}"
                + " ${createdDate.month}/${createdDate.month.numerically} ${dueDate.month} ${dueDate.year} ${nope} #${fireCount}", values));
        // Null text gives null, and an unclosed format parenthesis leaves the text untouched.
        assertNull(interpolation.interpolateVariables(null, values));
        assertEquals("${createdDate.format(yyyy}", interpolation.interpolateVariables("${createdDate.format(yyyy}", values));
        // Only the date format whose pattern letters are rejected is reported. Unknown names and
        // arguments on other variables are not, so the result holds exactly one entry.
        assertEquals(Set.of("${createdDate.format(yyyy-bb)}"),
                interpolation.getInvalidVariables("${createdDate.format(yyyy-bb)} ${createdDate.format(yyyy)} ${nope(bb)} ${dueDate.month(bb)}"));

        // The licence is switched on first so the create request gets past the licence check to
        // validation, which flags the summary holding the bad format.
        TestHost.licensed(true);
        assertTrue(errors(rest("POST", "/scheduled-issue", "{\"name\":\"" + unique("bad variable") + "\",\"projectId\":" + DEMO
                + ",\"issueTypeId\":10000,\"params\":" + params("summary", "${createdDate.format(bb)}", "reporter", "admin") + "}")).has("summary"));
    }
}
