package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.scheduler.config.Schedule;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.FutureFireTimes;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.WorkflowTransition;

/**
 * Trigger operations at the service level, covering expressions, validation, schedules, next and
 * future fire times, and states. Methods named "Formatted" return the same calculation as their
 * Timestamp counterparts, rendered as text. Overloads without currentTime use the present moment
 * as the reference. Empty optionals mean there are no future fire times. Methods taking
 * numberLimitation or limit cap how many fire times are returned, and in the date-limited variants
 * a null numberLimitation removes the cap. The calendar variants exclude dates that are days off
 * in the given calendar. getTriggerState is documented to return INVALID when the state cannot be
 * checked, unlike the handler methods, which return one of the other states.
 */
public interface TriggerService {

    /**
     * @param trigger trigger
     * @return string expression of trigger
     */
    String getTriggerExpression(Trigger trigger);

    /**
     * @param trigger trigger
     * @return string expression of trigger, translated using {@code I18nBean} and user locale
     */
    String getTriggerExpressionSummary(Trigger trigger);

    /**
     * Validate trigger.
     *
     * @param trigger trigger to validate
     * @param jiraId  jira project id
     * @return validation result
     */
    TriggerValidationResult validateTrigger(Trigger trigger, Long jiraId);

    /**
     * @param trigger trigger
     * @return {@code Schedule} object representing trigger schedule
     */
    Optional<Schedule> getTriggerSchedule(Trigger trigger, Timestamp currentTime);

    /**
     * @param sj scheduled job
     * @return next fire time for sj trigger or empty optional if no future fire times
     */
    Optional<Timestamp> getNextFireTimeForScheduledJob(ScheduledJob sj);

    /**
     * @param sj scheduled job
     * @return formatted next fire time for sj trigger or empty optional if no future fire times
     */
    Optional<String> getFormattedNextFireTimeForScheduledJob(ScheduledJob sj);

    /**
     * @param sj          scheduled job
     * @param currentTime current time
     * @return formatted next fire time for sj trigger or empty optional if no future fire times
     */
    Optional<String> getFormattedNextFireTimeForScheduledJob(ScheduledJob sj, Timestamp currentTime);

    /**
     * Calculates first closest future fire time after {@code currentTime}.
     * Trigger to consider is trigger assigned to {@code sj}
     *
     * @param sj          scheduled job
     * @param currentTime current time
     * @return empty optional if trigger has no future fire times, Optional wrapping future fire time otherwise
     */
    Optional<Timestamp> getNextFireTimeForScheduledJob(ScheduledJob sj, Timestamp currentTime);

    /**
     * Calculates first closest future fire time.
     *
     * @param trigger trigger to calculate next fire time
     * @return empty optional if trigger has no future fire times, Optional wrapping future fire time otherwise
     */
    Optional<Timestamp> getNextFireTimeForTrigger(Trigger trigger);

    /**
     * Calculates first closest future fire time.
     *
     * @param trigger trigger to calculate next fire time
     * @return empty optional if trigger has no future fire times, Optional wrapping future fire time otherwise
     */
    Optional<String> getFormattedNextFireTimeForTrigger(Trigger trigger);

    /**
     * Calculates first closest future fire time after {@code currentTime}.
     *
     * @param trigger     trigger to calculate next fire time
     * @param currentTime current time
     * @return empty optional if trigger has no future fire times, Optional wrapping formatted future fire time otherwise
     */
    Optional<String> getFormattedNextFireTimeForTrigger(Trigger trigger, Timestamp currentTime);

    /**
     * Calculates future fire times for assigning to this scheduled job and given calendar day checking
     * if {@code trigger} is assigned to {@code sj} then {@code time} must be equal or after sj startDate.
     *
     * @param sj               scheduled job
     * @param numberLimitation number of the future fire times
     * @return future fire times for {@code trigger}
     */
    List<TriggerFutureFireTime> getFutureFireTimes(ScheduledJob sj, int numberLimitation);

    /**
     * Calculates future fire times for each scheduledJob in param list.
     *
     * @param scheduledJobs    list of scheduled jobs
     * @param numberLimitation limit on number of calculated future fire times
     * @return map with each sj and its calculated triggers
     */
    Map<ScheduledJob, List<TriggerFutureFireTime>> getFutureFireTimes(List<ScheduledJob> scheduledJobs, int numberLimitation);

    /**
     * Calculates future fire times for assigning to this scheduled job and given calendar day checking
     * if {@code trigger} is assigned to {@code sj} then {@code time} must be equal or after sj startDate.
     *
     * @param sj               scheduled job
     * @param date             end date of calculation (limitation)
     * @param numberLimitation maximum of returned calculated future fire times; if null - no limitations
     * @return future fire times for {@code trigger}
     */
    FutureFireTimes getFutureFireTimesLimitedByDate(ScheduledJob sj, String date, Integer numberLimitation);

    /**
     * Calculates future fire times for each scheduledJob in param list.
     *
     * @param scheduledJobs    list of scheduled jobs
     * @param date             end date of calculation (limitation)
     * @param numberLimitation maximum of returned calculated future fire times; if null - no limitations
     * @return future fire times for all of the scheduled jobs
     */
    FutureFireTimes getFutureFireTimesLimitedByDate(List<ScheduledJob> scheduledJobs, String date, Integer numberLimitation);

    /**
     * Calculates {@code limit} future fire times for triggers list.
     *
     * @param triggers triggers
     * @param limit    number of future fire times
     * @return future fire times for rendering purposes
     */
    List<TriggerFutureFireTime> getFutureFireTimesForTriggers(List<Trigger> triggers, int limit);

    /**
     * Calculates future fire times for triggers. Take into consideration on which dates are days off (based on passed calendar).
     *
     * @param triggers triggers
     * @param limit    number of future fire times calculated
     * @param calendar calendar with days off
     * @return list of future fire times for given triggers
     */
    List<TriggerFutureFireTime> getFutureFireTimesForTriggersWithCalendar(List<Trigger> triggers, int limit, Calendar calendar);

    /**
     * @param sj scheduled job
     * @return future fire time for given {@code sj} or empty optional if {@code sj} is inactive today or has no more future fire times.
     */
    Optional<TriggerFutureFireTime> getFutureFireTimeForScheduledJob(ScheduledJob sj);

    /**
     * @param trigger          trigger
     * @param calendarOptional calendar whose dates are days off, if any
     * @param currentTime      current time
     * @return {@code ScheduleState.INVALID} if cannot check trigger state
     */
    ScheduleState getTriggerState(Trigger trigger, Optional<Calendar> calendarOptional, Timestamp currentTime);

    /**
     * Returns the triggers associated with the given workflow transition.
     */
    List<Trigger> getTriggersForTransition(WorkflowTransition wfTransition);

    /**
     * Calculates future fire times, but triggers are taken only from workflow scheduled jobs.
     *
     * @param triggers triggers
     * @return future fire times containing only workflow scheduled jobs triggers
     */
    List<TriggerFutureFireTime> getFutureFireTimesForWorkflowTriggers(List<Trigger> triggers);

    /**
     * @param trigger trigger
     * @return true if trigger should be rescheduled after some time
     */
    boolean isTriggerToBeRescheduled(Trigger trigger);

    /**
     * Returns the trigger marked as having its recent execution performed manually. Together with
     * the skip-after-manual setting, this makes the handlers report SKIPPING.
     */
    Trigger setRecentExecutionSJAsManual(Trigger trigger);

    /**
     * Returns the trigger with that manual mark cleared, so the state is again decided by dates
     * and the calendar.
     */
    Trigger setRecentExecutionSJAsNotManual(Trigger trigger);
}
