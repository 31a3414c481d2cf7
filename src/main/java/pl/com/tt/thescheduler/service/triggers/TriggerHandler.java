package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.scheduler.config.Schedule;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

/**
 * Handles trigger-specific validations and operations.
 */
public interface TriggerHandler {

    /**
     * @return type of trigger.
     */
    TriggerEntity.TriggerType getTriggerType();

    /**
     * @param trigger trigger
     * @return trigger expression
     */
    String getTriggerExpression(Trigger trigger);

    /**
     * @param trigger trigger
     * @return trigger expression translated using locale from {@code I18nBean}
     */
    String getTriggerExpressionSummary(Trigger trigger);

    /**
     * Validates input parameters of trigger in context of <code>projectId</code>.
     */
    TriggerValidationResult validateTrigger(Trigger trigger, Long projectId);

    /**
     * @param trigger     trigger to convert
     * @param currentTime time as reference
     * @return empty {@code Optional} if trigger can't be converted to valid {@code Schedule}, {@code Optional} wrapping
     * {@code Schedule} otherwise
     */
    Optional<Schedule> getTriggerSchedule(Trigger trigger, Timestamp currentTime);

    /**
     * Calculates future fire time (adjusted to trigger time zone) for given trigger.
     * Time can be adjusted if {@code currentTime} is empty - in that case it takes current time as reference.
     *
     * @param trigger     trigger
     * @param currentTime adjusted to trigger's time zone.
     * @return empty optional if trigger has no future fire times, Optional wrapping future fire time otherwise
     */
    Optional<Timestamp> calculateNextFireTimeForTrigger(Trigger trigger, Timestamp currentTime);

    /**
     * @param trigger           trigger
     * @param calendarOptional  calendar whose dates are days off, if any
     * @param currentTime       adjusted to trigger's time zone.
     * @return calculated schedule state
     */
    default ScheduleState getTriggerState(Trigger trigger, Optional<Calendar> calendarOptional, Timestamp currentTime) {
        // The day-off lookup uses the local date in the trigger's time zone, not in the server's
        // zone.
        LocalDate currentDate = currentTime != null ? currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId()).toLocalDate() : Instant.now().atZone(trigger.getTimeZone().toZoneId()).toLocalDate();
        // A null currentTime means now, for both the date and the start and end comparisons.
        Timestamp referenceTime = currentTime != null ? currentTime : Timestamp.from(Instant.now());
        // An absent calendar means no day is a day off.
        boolean isCalendarDayNow = calendarOptional.map(calendar -> calendar.getCalendarDateList().stream().anyMatch(calendarDate -> calendarDate.getDate().isEqual(currentDate)))
                .orElse(false);

        ScheduleState triggerState;

        // The order of these branches sets precedence. Skipping after a manual run wins over
        // everything else; PENDING wins over EXPIRED; a day off is reported only when the trigger
        // lies within its start and end window.
        if (trigger.isRecentManualExecutionSj() && trigger.isSkipScheduledExecutionAfterManual()) {
            triggerState = ScheduleState.SKIPPING;
        } else if (trigger.getStartDate() != null && trigger.getStartDate().after(referenceTime)) {
            triggerState = ScheduleState.PENDING;
        } else if (trigger.getEndDate() != null && trigger.getEndDate().before(referenceTime)) {
            triggerState = ScheduleState.EXPIRED;
        } else if (isCalendarDayNow) {
            triggerState = ScheduleState.CALENDAR_DAY_OFF;
        } else {
            triggerState = ScheduleState.ACTIVE;
        }

        return triggerState;
    }

    /**
     * @param trigger trigger
     * @return true if trigger should be rescheduled after some time
     */
    default boolean isTriggerToBeRescheduled(Trigger trigger) {
        return false;
    }
}
