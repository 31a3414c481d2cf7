package pl.com.tt.thescheduler.scheduling;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import host.issues.HostResolution;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.TriggerEntity.IntervalType;
import pl.com.tt.thescheduler.model.ao.TriggerEntity.TriggerType;
import pl.com.tt.thescheduler.service.ScheduledJobExecutionService;
import pl.com.tt.thescheduler.service.jobrunners.CreateIssueJobRunner;
import pl.com.tt.thescheduler.service.jobrunners.JobParameters;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import java.io.Serializable;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.*;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.MANUAL;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.SCHEDULED;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType.WORKFLOW;
import static pl.com.tt.thescheduler.scheduling.Fixture.*;

/** The rules the runs rest on: next-fire decisions, trigger validation and schedules, interpolation, the runner's window. */
class RulesTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static ScheduledJob job(boolean increase, boolean whenResolved, boolean whenMax) {
        ScheduledIssue issue = new ScheduledIssue(null, 10000L, new HashMap<>(), new HashMap<>(), increase, whenResolved, whenMax,
                IssuesInterface.CreateLinkedType.NONE, null, null, null);
        return ScheduledJob.builder().projectId(DEMO).disabled(false).scheduledIssue(issue).triggers(List.of()).build();
    }

    private static Trigger trigger(boolean skipAfterManual, boolean recentManual) {
        return Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").timeZone(UTC)
                .skipScheduledExecutionAfterManual(skipAfterManual).recentManualExecutionSj(recentManual).build();
    }

    private static MutableIssue recent(String priorityId, boolean resolved) {
        MutableIssue issue = TestHost.bean(IssueFactory.class).getIssue();
        issue.setPriorityId(priorityId);
        if (resolved) {
            ((host.issues.IssueImpl) issue).setResolution(HostResolution.DONE);
        }
        return issue;
    }

    private static Object next(ScheduledJob job, MutableIssue recent, Trigger trigger, int upcoming, Object type) {
        return TestHost.bean(ScheduledJobExecutionService.class).checkNextFireAction(job, recent, ZonedDateTime.now(),
                (pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType) type, trigger, upcoming);
    }

    @Test
    void priorityIncreaseDecisions() {
        Trigger plain = trigger(false, false);
        assertEquals(INCREASE_PRIORITY, next(job(true, false, false), recent("3", false), plain, 0, SCHEDULED));
        assertEquals(INCREASE_PRIORITY, next(job(true, false, false), recent("3", true), plain, 0, WORKFLOW), "resolved, not asked to create");
        assertEquals(CREATE_ISSUE, next(job(true, true, false), recent("3", true), plain, 0, SCHEDULED), "resolved and asked to create");
        assertEquals(NONE, next(job(true, false, false), recent("1", false), plain, 0, SCHEDULED), "already the highest");
        assertEquals(CREATE_ISSUE, next(job(true, false, true), recent("1", false), plain, 0, SCHEDULED), "highest, asked to create");
        assertEquals(CREATE_ISSUE, next(job(true, false, false), null, plain, 0, SCHEDULED), "no earlier issue");
        assertEquals(CREATE_ISSUE, next(job(false, false, false), recent("3", false), plain, 0, SCHEDULED));
    }

    @Test
    void skipAfterFireNowDecisions() {
        assertEquals(SKIPPED, next(job(true, false, false), recent("3", false), trigger(true, true), 0, SCHEDULED));
        assertEquals(SKIPPED, next(job(false, false, false), null, trigger(true, true), 0, WORKFLOW));
        assertEquals(CREATE_ISSUE, next(job(false, false, false), null, trigger(true, true), 1, SCHEDULED), "only the first upcoming run");
        assertEquals(CREATE_ISSUE, next(job(false, false, false), null, trigger(true, false), 0, SCHEDULED), "no fire now before");
        assertEquals(CREATE_ISSUE, next(job(false, false, false), null, trigger(false, true), 0, SCHEDULED), "trigger does not ask");
        assertEquals(CREATE_ISSUE, next(job(true, false, false), recent("1", false), trigger(true, true), 0, MANUAL), "fire now always creates");
    }

    @Test
    void theRunnerRunsOnlyEnabledJobsInsideTheTriggersWindow() {
        long now = System.currentTimeMillis();
        String future = "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"startDate\":" + (now + 86_400_000L) + "}";
        String past = "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"endDate\":" + (now - 86_400_000L) + "}";
        int id = createTask(unique("Window"), "w", future, past, cron("0 0 9 ? * MON"));
        List<Trigger> triggers = TestHost.bean(pl.com.tt.thescheduler.service.ScheduledJobService.class).read(id).getTriggers();
        assertFalse(run(987654, triggers.get(0).getId()).isSuccess());
        assertTrue(run(id, triggers.get(0).getId()).isSuccess());
        run(id, triggers.get(1).getId());
        assertEquals(0, ExecutionTest.history(id).size(), "before its start and after its end nothing runs");
        run(id, triggers.get(2).getId());
        assertEquals(1, ExecutionTest.history(id).size());
        ok(rest("POST", "/scheduled-issue/" + id, "{\"id\":" + id + ",\"disabled\":true}"));
        assertTrue(run(id, triggers.get(2).getId()).isSuccess());
        assertEquals(1, ExecutionTest.history(id).size(), "a disabled job does not run");
    }

    private static JobRunnerResponse run(int scheduledIssueId, int triggerId) {
        Map<String, Serializable> parameters = Map.of(JobParameters.JOB_PARAMETERS_KEY,
                JobParameters.builder().scheduledJobId(scheduledIssueId).triggerId(triggerId).build());
        JobConfig config = JobConfig.forJobRunnerKey(JobRunnerKey.of("The Scheduler Plugin")).withParameters(parameters);
        return TestHost.bean(CreateIssueJobRunner.class).runJob(() -> config);
    }

    @Test
    void invalidOrSpentTriggersAreNotScheduled() {
        int id = createTask(unique("Spent"), "s", cron("0 0 9 ? * MON"));
        long past = System.currentTimeMillis() - 60_000L;
        ok(rest("PUT", "/scheduled-issue/" + id + "/trigger", "[{\"triggerType\":\"CRON\",\"cronExpression\":\"not a cron\",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"RUN_ONCE\",\"executionDate\":" + past + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * MON\",\"endDate\":" + past + ",\"timeZone\":\"UTC\"},"
                + "{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 9 ? * TUE\",\"timeZone\":\"UTC\"}]"));
        List<String> jobs = ScheduledIssueResourceTest.schedulerJobIds(id);
        assertEquals(1, jobs.size(), jobs.toString());
        assertEquals("0 0 9 ? * TUE", ExecutionTest.scheduler().getJobDetails(com.atlassian.scheduler.config.JobId.of(jobs.get(0)))
                .getSchedule().getCronExpression());
    }

    private static Set<String> errors(Trigger trigger) {
        TriggerValidationResult result = TestHost.bean(TriggerService.class).validateTrigger(trigger, DEMO);
        return result.getErrorCollection().getErrors().keySet();
    }

    @Test
    void triggerValidation() {
        Timestamp early = Timestamp.from(Instant.parse("2030-01-01T00:00:00Z"));
        Timestamp late = Timestamp.from(Instant.parse("2030-02-01T00:00:00Z"));
        assertEquals(Set.of(), errors(Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").startDate(early).endDate(early).build()));
        assertEquals(Set.of("startDate", "endDate"), errors(Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").startDate(late).endDate(early).build()));
        assertEquals(Set.of("cronExpression"), errors(Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 25 * * ?").build()));
        assertEquals(Set.of("cronExpression"), errors(Trigger.builder().triggerType(TriggerType.CRON).build()));
        assertEquals(Set.of("startDate"), errors(Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.DAILY).intervalDivider(1).build()));
        assertEquals(Set.of("executionDate"), errors(Trigger.builder().triggerType(TriggerType.RUN_ONCE).build()));
        Trigger.TriggerBuilder workflow = Trigger.builder().triggerType(TriggerType.WORKFLOW).workflowTriggerIssueTypeId("10000")
                .executeOnAllSourceStatuses(false).sourceStatusId("10000").executeOnAllTargetStatuses(false).targetStatusId("3");
        assertEquals(Set.of(), errors(workflow.build()));
        assertTrue(TestHost.bean(TriggerService.class).validateTrigger(workflow.sourceStatusId("999").build(), DEMO).getErrorCollection().hasAnyErrors());
        assertEquals(Set.of(), errors(workflow.executeOnAllSourceStatuses(true).build()), "all source statuses: the id is not checked");
        assertFalse(TestHost.bean(TriggerService.class).validateTrigger(workflow.build(), 4242L).isProjectValid());
        assertFalse(TestHost.bean(TriggerService.class).validateTrigger(workflow.workflowTriggerIssueTypeId("10001").build(), OPS).isIssueTypeValid());
    }

    private static Timestamp nextAfter(Trigger trigger, String instant) throws Exception {
        return TestHost.bean(pl.com.tt.thescheduler.service.triggers.TriggerHandlerProvider.class).getTriggerHandler(trigger.getTriggerType())
                .calculateNextFireTimeForTrigger(trigger, Timestamp.from(Instant.parse(instant))).orElse(null);
    }

    @Test
    void nextFireTimesOfIntervalCronAndRunOnceTriggers() throws Exception {
        Trigger monthly = Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.MONTHLY).intervalDivider(1)
                .timeZone(UTC).startDate(Timestamp.from(Instant.parse("2030-01-31T10:00:00Z"))).build();
        assertEquals(Instant.parse("2030-01-31T10:00:00Z"), nextAfter(monthly, "2030-01-01T00:00:00Z").toInstant(), "before the start: the start");
        assertEquals(Instant.parse("2030-02-28T10:00:00Z"), nextAfter(monthly, "2030-01-31T10:00:00Z").toInstant(), "clamped to the month's end");
        assertEquals(Instant.parse("2030-03-31T10:00:00Z"), nextAfter(monthly, "2030-02-28T10:00:00Z").toInstant());
        Trigger weekly = Trigger.builder().triggerType(TriggerType.INTERVAL).intervalType(IntervalType.WEEKLY).intervalDivider(2).timeZone(UTC)
                .startDate(Timestamp.from(Instant.parse("2030-01-07T08:00:00Z"))).endDate(Timestamp.from(Instant.parse("2030-02-01T00:00:00Z"))).build();
        assertEquals(Instant.parse("2030-01-21T08:00:00Z"), nextAfter(weekly, "2030-01-07T08:00:00Z").toInstant());
        assertEquals(null, nextAfter(weekly, "2030-01-21T08:00:00Z"), "past the end date");
        Trigger warsawCron = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 9 * * ?").timeZone(TimeZone.getTimeZone("Europe/Warsaw"))
                .startDate(Timestamp.from(Instant.parse("2030-07-01T07:00:00Z"))).endDate(Timestamp.from(Instant.parse("2030-07-02T07:00:00Z"))).build();
        assertEquals(Instant.parse("2030-07-01T07:00:00Z"), nextAfter(warsawCron, "2030-01-01T00:00:00Z").toInstant(), "the start itself, in the trigger's zone");
        assertEquals(Instant.parse("2030-07-02T07:00:00Z"), nextAfter(warsawCron, "2030-07-01T07:00:00Z").toInstant(), "a fire at the end date is kept");
        Trigger once = Trigger.builder().triggerType(TriggerType.RUN_ONCE).timeZone(UTC).executionDate(Timestamp.from(Instant.parse("2030-01-01T00:00:00Z"))).build();
        assertEquals(null, nextAfter(once, "2030-01-01T00:00:00Z"), "its own time has passed");

        TriggerService triggers = TestHost.bean(TriggerService.class);
        Optional<Schedule> schedule = triggers.getTriggerSchedule(monthly, Timestamp.from(Instant.parse("2030-02-10T00:00:00Z")));
        assertEquals(Instant.parse("2030-02-28T10:00:00Z"), schedule.get().getFirstRunTime().toInstant());
        assertEquals(Instant.parse("2030-03-31T10:00:00Z").toEpochMilli() - Instant.parse("2030-02-28T10:00:00Z").toEpochMilli(),
                schedule.get().getIntervalInMillis(), "to the month after, rebuilt after each run");
        assertTrue(triggers.getTriggerSchedule(once, Timestamp.from(Instant.parse("2030-01-02T00:00:00Z"))).isEmpty());
    }

    @Test
    void futureFireTimesMergeTriggersInTimeOrderUpToTheLimit() {
        Trigger daily = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 6 * * ?").timeZone(UTC).build();
        Trigger evening = Trigger.builder().triggerType(TriggerType.CRON).cronExpression("0 0 18 * * ?").timeZone(UTC).build();
        TriggerService triggers = TestHost.bean(TriggerService.class);
        List<TriggerFutureFireTime> fires = triggers.getFutureFireTimesForTriggers(List.of(daily, evening), 4);
        assertEquals(4, fires.size());
        for (int i = 1; i < 4; i++) {
            assertTrue(fires.get(i - 1).getFireTime().before(fires.get(i).getFireTime()));
            assertTrue(fires.get(i - 1).getTrigger() != fires.get(i).getTrigger(), "alternating morning and evening");
        }
        assertEquals(0, triggers.getFutureFireTimesForTriggers(List.of(daily), 0).size());
        HttpResponse<String> capped = rest("POST", "/trigger/fire-times?limit=5000", "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 * * * * ?\",\"timeZone\":\"UTC\"}]");
        assertEquals(2000, ok(capped).getAsJsonObject().getAsJsonArray("timeTriggers").size());
    }

    @Test
    void interpolationOfVariables() {
        InterpolationService interpolation = TestHost.bean(InterpolationService.class);
        FireHistoryVariables values = FireHistoryVariables.builder().fireCount(4)
                .creationDate(java.util.Date.from(Instant.parse("2030-03-05T12:00:00Z")))
                .dueDate(java.util.Date.from(Instant.parse("2030-12-24T12:00:00Z"))).build();
        assertEquals("#5 2030-03-05 March/3 December 2030 ${nope} #5",
                interpolation.interpolateVariables("#${fireCount} ${createdDate.format(yyyy-MM-dd)} ${createdDate.month}/${createdDate.month.numerically}"
                        + " ${dueDate.month} ${dueDate.year} ${nope} #${fireCount}", values));
        assertEquals(null, interpolation.interpolateVariables(null, values));
        assertEquals("${createdDate.format(yyyy}", interpolation.interpolateVariables("${createdDate.format(yyyy}", values));
        assertEquals(Set.of("${createdDate.format(yyyy-bb)}"), interpolation.getInvalidVariables(
                "${createdDate.format(yyyy-bb)} ${createdDate.format(yyyy)} ${nope(bb)} ${dueDate.month(bb)}"));

        TestHost.licensed(true);
        HttpResponse<String> rejected = rest("POST", "/scheduled-issue", "{\"name\":\"" + unique("bad variable") + "\",\"projectId\":" + DEMO
                + ",\"issueTypeId\":10000,\"params\":" + params("summary", "${createdDate.format(bb)}", "reporter", "admin") + "}");
        assertEquals(400, rejected.statusCode());
        assertTrue(rejected.body().contains("summary"), rejected.body());
    }
}
