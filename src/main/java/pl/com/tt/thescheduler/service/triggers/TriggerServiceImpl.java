/*
 * Computes, formats and lists upcoming fire times for triggers and scheduled jobs, and hands each
 * piece of per-type trigger work (expressions, validation, schedules, state, rescheduling) to a
 * handler that TriggerHandlerProvider picks by trigger type. Every failed handler lookup is logged
 * and turned into a fallback value instead of an exception. Future fire lists are built by
 * repeatedly taking the earliest pending fire, recording it, and asking that trigger's handler for
 * its next fire after the recorded one. The job-based methods do this by rescanning a per-job map
 * of triggers to pending fires, and the trigger-list methods use a priority queue. Fires that
 * CalendarService reports as calendar days are flagged as cancelled but stay in the results.
 */
package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.Schedule;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.FutureFireTimes;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.WorkflowTransition;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.model.dao.TriggerDao;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.ValidationService;

@Component
public class TriggerServiceImpl implements TriggerService {

    private static final Logger log = LoggerFactory.getLogger(TriggerServiceImpl.class);

    /**
     * Format required for the endDate argument of getFutureFireTimesLimitedByDate: four-digit
     * year, month and day joined by hyphens. It is parsed with java.time, so any other form throws
     * DateTimeParseException.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final WorkflowManager workflowManager;
    private final TimeZoneManager timeZoneManager;
    private final CalendarService calendarService;
    private final TriggerDao triggerDao;
    private final TriggerHandlerProvider triggerHandlerProvider;
    private final ValidationService validationService;

    /**
     * Spring constructor injection. Parameters marked ComponentImport are obtained from the host
     * application, and the rest are beans of this plugin.
     */
    @Autowired
    public TriggerServiceImpl(@ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
                              @ComponentImport WorkflowManager workflowManager,
                              @ComponentImport TimeZoneManager timeZoneManager,
                              CalendarService calendarService,
                              TriggerDao triggerDao,
                              TriggerHandlerProvider triggerHandlerProvider,
                              ValidationService validationService) {
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.workflowManager = workflowManager;
        this.timeZoneManager = timeZoneManager;
        this.calendarService = calendarService;
        this.triggerDao = triggerDao;
        this.triggerHandlerProvider = triggerHandlerProvider;
        this.validationService = validationService;
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public String getTriggerExpression(Trigger trigger) {
        try {
            // The handler for the trigger's type builds the expression. An unsupported type is
            // logged and yields an empty string.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).getTriggerExpression(trigger);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return "";
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public String getTriggerExpressionSummary(Trigger trigger) {
        try {
            // Same dispatch as getTriggerExpression, returning the handler's summary text, or an
            // empty string for an unsupported type.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).getTriggerExpressionSummary(trigger);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return "";
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public TriggerValidationResult validateTrigger(final Trigger trigger, final Long projectId) {
        try {
            // Validation is done entirely by the type's handler. For an unsupported type this
            // returns null rather than a result object, so callers must check for null.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).validateTrigger(trigger, projectId);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return null;
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public Optional<Schedule> getTriggerSchedule(final Trigger trigger, final Timestamp currentTime) {
        try {
            // Returns null, not Optional.empty(), when the trigger type has no handler, so callers
            // must guard against both.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).getTriggerSchedule(trigger, currentTime);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return null;
    }

    @Override
    public Optional<Timestamp> getNextFireTimeForScheduledJob(final ScheduledJob scheduledJob) {
        // Delegates with a null current time, leaving its meaning to each trigger's handler.
        return getNextFireTimeForScheduledJob(scheduledJob, null);
    }

    @Override
    public Optional<String> getFormattedNextFireTimeForScheduledJob(final ScheduledJob scheduledJob) {
        return getFormattedNextFireTimeForScheduledJob(scheduledJob, null);
    }

    @Override
    public Optional<String> getFormattedNextFireTimeForScheduledJob(final ScheduledJob scheduledJob,
                                                                    Timestamp currentTime) {
        Optional<String> nextFireTimeFormatted = Optional.empty();
        // The formatter is only built when a fire time exists. It is bound to the logged-in user
        // and uses the date-time picker style, so the text matches what that user sees in pickers.
        Optional<Timestamp> nextFireTime = getNextFireTimeForScheduledJob(scheduledJob, currentTime);
        if (nextFireTime.isPresent()) {
            DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter()
                    .forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
            nextFireTimeFormatted = Optional.of(dateTimeFormatter.format(nextFireTime.get()));
        }
        return nextFireTimeFormatted;
    }

    @Override
    public Optional<Timestamp> getNextFireTimeForScheduledJob(final ScheduledJob scheduledJob,
                                                              Timestamp currentTime) {
        // Keeps the minimum next fire across all triggers. Example: triggers whose next fires are
        // 09:00, none and 08:00 give 09:00 first, keep it past the empty one, then replace it with
        // 08:00. A job with no triggers gives an empty result.
        Optional<Timestamp> nextFireTime = Optional.empty();
        List<Trigger> triggers = scheduledJob.getTriggers();
        for (Trigger trigger : triggers) {
            Optional<Timestamp> triggerNextFireTime = calculateNextFireTimeForTrigger(trigger, currentTime);
            // An empty running value is replaced by whatever the current trigger gives, even
            // another empty, so triggers without a fire never block later ones.
            if (!nextFireTime.isPresent() ||
                    (triggerNextFireTime.isPresent() && nextFireTime.get().after(triggerNextFireTime.get()))) {
                nextFireTime = triggerNextFireTime;
            }
        }
        return nextFireTime;
    }

    @Override
    public Optional<Timestamp> getNextFireTimeForTrigger(final Trigger trigger) {
        // Public entry for one trigger, passing a null current time to the handler.
        return calculateNextFireTimeForTrigger(trigger,null);
    }

    @Override
    public Optional<String> getFormattedNextFireTimeForTrigger(final Trigger trigger) {
        return getFormattedNextFireTimeForTrigger(trigger, null);
    }

    @Override
    public Optional<String> getFormattedNextFireTimeForTrigger(final Trigger trigger,
                                                               Timestamp currentTime) {
        Optional<String> nextFireTimeFormatted = Optional.empty();
        // Same formatting rule as the job variant, applied to a single trigger's next fire.
        Optional<Timestamp> nextFireTime = calculateNextFireTimeForTrigger(trigger, currentTime);
        if (nextFireTime.isPresent()) {
            DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter()
                    .forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
            nextFireTimeFormatted = Optional.of(dateTimeFormatter.format(nextFireTime.get()));
        }
        return nextFireTimeFormatted;
    }

    /**
     * Get no. of future occurrences of a scheduled job's triggers. The value of limit indicates how many occurrences will be returned.
     * @param limit Integer value specify how many fires will be returned.
     * @return List of FutureFireTime objects - pair of next triggered time and a trigger.
     */
    @Override
    public List<TriggerFutureFireTime> getFutureFireTimes(ScheduledJob scheduledJob, int limit) {
        // The map returned by the list variant omits jobs that have no fires, so getOrDefault
        // supplies a fresh empty list for them.
        Map<ScheduledJob, List<TriggerFutureFireTime>> triggerFutureFireTimes = getFutureFireTimes(Collections.singletonList(scheduledJob), limit);
        return triggerFutureFireTimes.getOrDefault(scheduledJob, new ArrayList<>());
    }

    /**
     * Get next no. fire events of triggers grouped by ScheduledJob
     * @param limit Stop when no. of fire events are equal to this parameter
     * @return Map of fire events for each Scheduled Job
     */
    @Override
    public Map<ScheduledJob, List<TriggerFutureFireTime>> getFutureFireTimes(List<ScheduledJob> scheduledJobs, int limit) {

        // Each trigger's first pending fire, computed with a null current time, grouped per job
        // and ordered by job id.
        Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> nextFiresForEachJob = calculateNextFiresForEachJob(scheduledJobs);
        // One result list per job. Collectors.toMap throws IllegalStateException if the same job
        // appears twice in the input list.
        Map<ScheduledJob, List<TriggerFutureFireTime>> allFutureFires = scheduledJobs.stream().collect(Collectors.toMap(Function.identity(), scheduledJob ->new ArrayList<>()));
        // The counter runs one ahead of the recorded fires. With limit 3, the passes leave it at
        // 2, 3 and 4, and the loop stops after the third fire, so exactly limit fires are gathered
        // across all jobs together.
        int totalFires = 1;

        // A limit of 0 skips the loop entirely, and the filter below then yields an empty map.
        if(limit != 0) {
            while (true) {

                Optional<Timestamp> earliestFire = Optional.empty();
                Optional<Trigger> earliestTrigger = Optional.empty();
                Optional<ScheduledJob> earliestSJ = Optional.empty();
                totalFires++;

                // Linear scan for the earliest pending fire. The comparison is strict, so on a tie
                // the first one scanned wins: the job with the lower id, and within a job
                // whichever trigger the unordered map yields first.
                for(ScheduledJob scheduledJob : nextFiresForEachJob.keySet()) { //for each scheduled job
                    Map<Trigger, Optional<Timestamp>> getFutureFiresForSJ = nextFiresForEachJob.get(scheduledJob);
                    for (Trigger trigger : getFutureFiresForSJ.keySet()) { //for each trigger in scheduled job
                        Optional<Timestamp> currentTriggerNextFire = getFutureFiresForSJ.get(trigger);
                        if (currentTriggerNextFire.isPresent() && (!earliestFire.isPresent() || currentTriggerNextFire.get().before(earliestFire.get()))) {
                            earliestSJ = Optional.of(scheduledJob);
                            earliestTrigger = Optional.of(trigger);
                            earliestFire = currentTriggerNextFire;
                        }
                    }
                }

                // The cancellation flag uses the job's calendar, or an absent Optional when it has
                // none, and evaluates the fire time in the trigger's own time zone.
                if(earliestFire.isPresent()) {
                    Trigger trigger = earliestTrigger.get();
                    TriggerFutureFireTime futureFireTime = new TriggerFutureFireTime(earliestFire.get(), trigger);
                    ScheduledJob scheduledJob = earliestSJ.get();
                    futureFireTime.setCancelledByCalendar(calendarService.isCalendarDayNow(Optional.ofNullable(scheduledJob.getCalendar()), earliestFire.get().toInstant().atZone(trigger.getTimeZone().toZoneId())));
                    allFutureFires.get(scheduledJob).add(futureFireTime);
                    // Replaces the consumed fire with the trigger's next fire after it. Without
                    // this, the same fire would be chosen on every pass and the loop would never
                    // move forward.
                    nextFiresForEachJob.get(scheduledJob).put(trigger, calculateNextFireTimeForTrigger(trigger, earliestFire.get()));
                }

                // Stops when no trigger has a pending fire or when the requested number of fires
                // has been recorded.
                if(!earliestFire.isPresent() || totalFires > limit)
                    break;
            }
        }
        // Drops jobs that gathered no fires, so callers see only jobs that have entries.
        return filterByPresentTriggerFutureFireTimeList(allFutureFires);
    }

    private Map<ScheduledJob, List<TriggerFutureFireTime>> filterByPresentTriggerFutureFireTimeList(Map<ScheduledJob, List<TriggerFutureFireTime>> map) {
        // Rebuilds the map with Collectors.toMap, so the id ordering of the input map is not kept
        // in the result.
        return map.entrySet().stream().filter(scheduledJobListEntry -> !scheduledJobListEntry.getValue().isEmpty()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public FutureFireTimes getFutureFireTimesLimitedByDate(ScheduledJob scheduledJob, String endDate, Integer globalLimit) {
        // Single-job convenience form of the list variant below.
        return getFutureFireTimesLimitedByDate(Collections.singletonList(scheduledJob), endDate, globalLimit);
    }

    /**
     * Get fire events and fire events are limited by global limit or end date limit
     * @return FutureFireTimes object containing all fire events and information about these events
     */
    @Override
    public FutureFireTimes getFutureFireTimesLimitedByDate(List<ScheduledJob> scheduledJobs, String endDate, Integer globalLimit) {

        FutureFireTimes futureFireTimes = new FutureFireTimes();
        // Only enabled jobs that have at least one trigger take part. Other jobs get no entry in
        // the result.
        scheduledJobs = getActiveScheduledJobs(scheduledJobs);
        Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> nextFiresForEachJob = calculateNextFiresForEachJob(scheduledJobs);
        Map<ScheduledJob, List<TriggerFutureFireTime>> allFutureFires = scheduledJobs.stream().collect(Collectors.toMap(Function.identity(), scheduledJob ->new ArrayList<>()));

        ZonedDateTime endDateLimit;
        // The limit is the last representable moment (LocalTime.MAX) of the end day in the
        // logged-in user's time zone, so fires anywhere on that day are included.
        endDateLimit = ZonedDateTime.of(LocalDate.parse(endDate, java.time.format.DateTimeFormatter.ofPattern(DATE_PATTERN)), LocalTime.MAX, timeZoneManager.getLoggedInUserTimeZone().toZoneId());

        // As in getFutureFireTimes, the counter starts one above the number of recorded fires, and
        // the reported count keeps that offset.
        int totalFires = 1;

        while (true) {
            Optional<Timestamp> earliestFire = Optional.empty();
            Optional<Trigger> earliestTrigger = Optional.empty();
            Optional<ScheduledJob> earliestSJ = Optional.empty();

            // Same earliest-fire scan as getFutureFireTimes, with ties going to the lower job id.
            for (ScheduledJob scheduledJob : nextFiresForEachJob.keySet()) { //for each scheduled job
                for (Trigger trigger : nextFiresForEachJob.get(scheduledJob).keySet()) { //for each trigger in scheduled job
                    Optional<Timestamp> currentTriggerNextFire = nextFiresForEachJob.get(scheduledJob).get(trigger);
                    if (currentTriggerNextFire.isPresent() && (!earliestFire.isPresent() || currentTriggerNextFire.get().before(earliestFire.get()))) {
                        earliestSJ = Optional.of(scheduledJob);
                        earliestTrigger = Optional.of(trigger);
                        earliestFire = currentTriggerNextFire;
                    }
                }
            }

            if (earliestFire.isPresent()) {
                // ZonedDateTime.isBefore compares instants, so using the trigger's zone here
                // against a limit in the user's zone still compares the true points in time. Fires
                // at or after the limit are not recorded.
                if (earliestFire.get().toInstant().atZone(earliestTrigger.get().getTimeZone().toZoneId()).isBefore(endDateLimit)) {
                    totalFires++;
                    TriggerFutureFireTime futureFireTime = new TriggerFutureFireTime(earliestFire.get(), earliestTrigger.get());
                    futureFireTime.setCancelledByCalendar(calendarService.isCalendarDayNow(Optional.ofNullable(earliestSJ.get().getCalendar()), earliestFire.get().toInstant().atZone(earliestTrigger.get().getTimeZone().toZoneId())));
                    allFutureFires.get(earliestSJ.get()).add(futureFireTime);
                }
                // The trigger is advanced even when its fire was past the limit. The loop then
                // exits below, so this only keeps the map consistent.
                nextFiresForEachJob.get(earliestSJ.get()).put(earliestTrigger.get(), calculateNextFireTimeForTrigger(earliestTrigger.get(), earliestFire.get()));
            }

            // Because the fire being checked is the earliest pending one, once it reaches the end
            // limit every remaining fire is later too. The limit test holds once the recorded
            // fires reach globalLimit, and a null globalLimit throws on unboxing.
            if (!earliestFire.isPresent()
                    || totalFires > globalLimit
                    || !earliestFire.get().toInstant().atZone(earliestTrigger.get().getTimeZone().toZoneId()).isBefore(endDateLimit)) {
                break;
            }
        }

        // Example: globalLimit 2 with three fires before the end date records two fires, leaves
        // totalFires at 3, sets over-the-limit to true and reports a count of 3. Both branches set
        // the count the same way, and only the flag differs.
        if(globalLimit < totalFires) {
            futureFireTimes.setOverTheLimit(true);
            futureFireTimes.setCount(totalFires);
        }
        else {
            futureFireTimes.setOverTheLimit(false);
            futureFireTimes.setCount(totalFires);
        }
        // Unlike getFutureFireTimes, the map is not filtered, so active jobs without fires in
        // range keep empty lists.
        futureFireTimes.setFires(allFutureFires);
        return futureFireTimes;
    }

    /**
     * Select from list enabled jobs that have at least one trigger
     * @return scheduledJobs
     */
    private List<ScheduledJob> getActiveScheduledJobs(final List<ScheduledJob> scheduledJobs) {
        return scheduledJobs.stream().filter(job -> !job.getDisabled()).filter(job -> !job.getTriggers().isEmpty()).collect(Collectors.toList());
    }

    /**
     * Calculate next trigger call <=> fireTime for each trigger in each job
     * @return Map of scheduled jobs (sorted by id) to a map of their triggers and next fire times
     */
    private Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> calculateNextFiresForEachJob(final List<ScheduledJob> scheduledJobs) {
        // Each trigger's first pending fire, computed with a null current time. A trigger repeated
        // inside one job makes Collectors.toMap throw IllegalStateException.
        Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> nextFiresMap = scheduledJobs.stream().collect(Collectors.toMap(Function.identity(),
                scheduledJob -> scheduledJob.getTriggers().stream().collect(
                        Collectors.toMap(Function.identity(), trigger -> calculateNextFireTimeForTrigger(trigger, null)))));

        return sortByScheduledIssueId(nextFiresMap);
    }

    private Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> sortByScheduledIssueId(Map<ScheduledJob, Map<Trigger, Optional<Timestamp>>> map) {
        // Ordering and lookup both go through job ids. Jobs with equal ids collapse into one
        // entry, with the later one from putAll kept, and later get calls find jobs by id.
        Comparator<ScheduledJob> sjIdComparator = Comparator.comparing(ScheduledJob::getId);
        TreeMap<ScheduledJob, Map<Trigger, Optional<Timestamp>>> sorted = new TreeMap<>(sjIdComparator);
        sorted.putAll(map);
        return sorted;
    }

    /**
     * Returns fire times of multiple triggers to be executed sorted by fireTime.
     * @param triggers triggers to be executed
     * @param limit maximum number of fire triggers in result.
     * @return returns fire times of multiple triggers to be executed sorted by fireTime
     */
    @Override
    public List<TriggerFutureFireTime> getFutureFireTimesForTriggers(List<Trigger> triggers, int limit) {
        // The queue is seeded with each trigger's first fire after the current moment, and
        // triggers with no future fire are left out.
        PriorityQueue<TriggerFutureFireTime> incomingFireTimes = getNextFireTimeForEachTriggerOrdered(triggers);
        List<TriggerFutureFireTime> result = new ArrayList<>();
        // Example: trigger A hourly from 10:00 and trigger B once at 10:30, with limit 3, give A
        // 10:00, B 10:30, A 11:00. A limit of 0 or less returns an empty list.
        while (result.size() < limit && !incomingFireTimes.isEmpty()) {
            TriggerFutureFireTime triggerFireTime = incomingFireTimes.poll();
            result.add(triggerFireTime);
            Trigger trigger = triggerFireTime.getTrigger();
            // Only the polled trigger's next fire is pushed, so each trigger has at most one entry
            // in the queue and the head is always the overall earliest.
            calculateNextFireTimeForTrigger(trigger, triggerFireTime.getFireTime())
                .ifPresent(nextTriggerFireTime -> incomingFireTimes.add(new TriggerFutureFireTime(nextTriggerFireTime, trigger)));
        }
        return result;
    }

    @Override
    public List<TriggerFutureFireTime> getFutureFireTimesForTriggersWithCalendar(List<Trigger> triggers, int limit, Calendar calendar) {
        // Same merge as getFutureFireTimesForTriggers, with cancellation flags added.
        PriorityQueue<TriggerFutureFireTime> incomingFireTimes = getNextFireTimeForEachTriggerOrdered(triggers);
        List<TriggerFutureFireTime> result = new ArrayList<>();
        while (result.size() < limit && !incomingFireTimes.isEmpty()) {
            TriggerFutureFireTime triggerFireTime = incomingFireTimes.poll();
            ZonedDateTime fireTime = triggerFireTime.getFireTime().toInstant().atZone(triggerFireTime.getTrigger().getTimeZone().toZoneId());
            // A null calendar becomes an absent Optional. Cancelled fires are still added and
            // count toward the limit.
            if (calendarService.isCalendarDayNow(Optional.ofNullable(calendar), fireTime)) {
                triggerFireTime.setCancelledByCalendar(true);
            }
            result.add(triggerFireTime);
            Trigger trigger = triggerFireTime.getTrigger();
            calculateNextFireTimeForTrigger(trigger, triggerFireTime.getFireTime())
                    .ifPresent(nextTriggerFireTime -> incomingFireTimes.add(new TriggerFutureFireTime(nextTriggerFireTime, trigger)));
        }
        return result;
    }

    @Override
    public Optional<TriggerFutureFireTime> getFutureFireTimeForScheduledJob(ScheduledJob scheduledJob) {
        // Asking for a single fire yields the job's earliest fire across its triggers. containsKey
        // is needed because jobs without fires are filtered out of the map.
        Map<ScheduledJob, List<TriggerFutureFireTime>> futureFireTimes = getFutureFireTimes(Arrays.asList(scheduledJob), 1);
        return futureFireTimes.containsKey(scheduledJob) ? futureFireTimes.get(scheduledJob).stream().findFirst() : Optional.empty();
    }

    private PriorityQueue<TriggerFutureFireTime> getNextFireTimeForEachTriggerOrdered(List<Trigger> triggers) {
        // Min-heap ordered by fire time. The order among equal fire times is not defined by
        // PriorityQueue.
        PriorityQueue<TriggerFutureFireTime> incomingFireTimes = new PriorityQueue<>(this::compareFireTimes);
        // The current local date-time in the JVM default time zone, converted to a Timestamp, is
        // the starting point for every trigger.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        for (Trigger trigger : triggers) {
            calculateNextFireTimeForTrigger(trigger, now)
                .ifPresent(nextTriggerFireTime -> incomingFireTimes.add(new TriggerFutureFireTime(nextTriggerFireTime,
                    trigger)));
        }
        return incomingFireTimes;
    }

    private int compareFireTimes(TriggerFutureFireTime first, TriggerFutureFireTime second) {
        // Timestamp.compareTo also compares nanoseconds, so fires differing below a millisecond
        // are still ordered.
        return first.getFireTime().compareTo(second.getFireTime());
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public ScheduleState getTriggerState(final Trigger trigger,
                                                     final Optional<Calendar> calendarOptional,
                                                     final Timestamp currentTime) {
        try {
            // The state is computed by the type's handler with the optional calendar and current
            // time, and null is returned for an unsupported type.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).getTriggerState(trigger, calendarOptional, currentTime);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return null;
    }

    @SuppressWarnings("CodeBlock2Expr")
    private Optional<Timestamp> calculateNextFireTimeForTrigger(final Trigger trigger,
                                                                final Timestamp currentTime) {
        try {
            // Central helper behind every fire-time calculation in this class. An unsupported type
            // gives an empty Optional, so such a trigger simply contributes no fires rather than
            // stopping the loops above.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).calculateNextFireTimeForTrigger(trigger, currentTime);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return Optional.empty();
    }

    @Override
    public List<Trigger> getTriggersForTransition(WorkflowTransition workflowTransition) {
        // The DAO looks up triggers by project, issue type and source and target status, and
        // returns an array of entities, each wrapped in a Trigger through its constructor.
        return Arrays.stream(triggerDao.readWorkflowTriggers(workflowTransition.getProjectId(),
                workflowTransition.getIssueTypeId(),
                workflowTransition.getSourceStatusId(),
                workflowTransition.getTargetStatusId())).map(Trigger::new).collect(Collectors.toList());
    }

    @Override
    public List<TriggerFutureFireTime> getFutureFireTimesForWorkflowTriggers(List<Trigger> triggers) {
        List<TriggerFutureFireTime> result = new ArrayList<>();
        // Only WORKFLOW triggers are kept, each with a null fire time. Other types are dropped,
        // and the input order is preserved.
        triggers.stream().filter(t -> t.getTriggerType() == TriggerEntity.TriggerType.WORKFLOW).forEach(t -> result.add(new TriggerFutureFireTime(null, t)));
        return result;
    }

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public boolean isTriggerToBeRescheduled(Trigger trigger) {
        try {
            // False is returned when the trigger type has no handler.
            return triggerHandlerProvider.getTriggerHandler(trigger.getTriggerType()).isTriggerToBeRescheduled(trigger);
        } catch (TriggerHandlerProvider.UnsupportedTriggerTypeException ex) {
            log.error("Unsupported trigger handler!",ex);
        }
        return false;
    }

    @Override
    public Trigger setRecentExecutionSJAsManual(Trigger trigger) {
        // The flag is persisted through the DAO. The same trigger instance is returned for call
        // chaining.
        triggerDao.setRecentExecutionSJAsManual(trigger);
        return trigger;
    }

    @Override
    public Trigger setRecentExecutionSJAsNotManual(Trigger trigger) {
        // Counterpart of setRecentExecutionSJAsManual, also returning the same instance it was
        // given.
        triggerDao.setRecentExecutionSJAsNotManual(trigger);
        return trigger;
    }
}
