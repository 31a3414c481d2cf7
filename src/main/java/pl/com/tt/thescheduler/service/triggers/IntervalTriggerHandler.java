/*
 * Handles interval triggers that repeat every N days, weeks, months or years from the start date,
 * where N is the interval divider. calculateNextFireTimeForTrigger returns the start date while it
 * is still ahead. Otherwise it steps forward in the trigger's time zone to the first fire time
 * strictly after the given time, and drops any result at or after the end date. getTriggerSchedule
 * walks through those fire times up to the current time and turns the fire time it reaches into a
 * fixed-millisecond Schedule. Validation checks date order and requires a start date.
 */
package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.Schedule;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.IssueFieldParamService;

@Component
public class IntervalTriggerHandler implements TriggerHandler {

    /**
     * Type key returned by getTriggerType for this handler.
     */
    private static final TriggerEntity.TriggerType TRIGGER_TYPE = TriggerEntity.TriggerType.INTERVAL;

    private final I18nHelper.BeanFactory i18nHelperFactory;

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LocaleManager localeManager;
    /**
     * Formats parts of the start date (time, weekday, month name) for the logged-in user in
     * summaries.
     */
    private final IssueFieldParamService issueFieldParamService;

    @Autowired
    public IntervalTriggerHandler(@ComponentImport I18nHelper.BeanFactory i18nHelperFactory,
                                  @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                  @ComponentImport LocaleManager localeManager,
                                  IssueFieldParamService issueFieldParamService) {
        this.i18nHelperFactory = i18nHelperFactory;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.localeManager = localeManager;
        this.issueFieldParamService = issueFieldParamService;
    }

    @Override
    public TriggerEntity.TriggerType getTriggerType() {
        return TRIGGER_TYPE;
    }

    @Override
    public String getTriggerExpression(Trigger trigger) {

        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);

        // Every interval trigger shows the same localized label as its expression; the trigger's
        // own settings are not read here.
        return i18nHelper.getText("pl.com.tt.thescheduler.variables.interval");
    }

    @Override
    public String getTriggerExpressionSummary(Trigger trigger) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);

        TriggerEntity.IntervalType intervalType = trigger.getIntervalType();
        Integer intervalDivider = trigger.getIntervalDivider();
        // Each branch fills a message with the divider and parts of the start date. MONTHLY and
        // YEARLY read the day of month from toLocalDateTime, while the time text comes from
        // issueFieldParamService.
        if (intervalType.equals(TriggerEntity.IntervalType.DAILY)) {
            return i18nHelper.getText("pl.com.tt.thescheduler.variables.interval.every-days", intervalDivider.toString(), issueFieldParamService.getTimeFormattedInTimeZoneForLoggedInUser(trigger.getStartDate()));
        } else if (intervalType.equals(TriggerEntity.IntervalType.WEEKLY)) {
            return i18nHelper.getText("pl.com.tt.thescheduler.variables.interval.every-weeks", intervalDivider.toString(), issueFieldParamService.getDayOfWeekNameForLoggedInUser(trigger.getStartDate()), issueFieldParamService.getTimeFormattedInTimeZoneForLoggedInUser(trigger.getStartDate()));
        } else if (intervalType.equals(TriggerEntity.IntervalType.MONTHLY)) {
            return i18nHelper.getText("pl.com.tt.thescheduler.variables.interval.every-month", intervalDivider.toString(), trigger.getStartDate().toLocalDateTime().getDayOfMonth(), issueFieldParamService.getTimeFormattedInTimeZoneForLoggedInUser(trigger.getStartDate()));
        } else if (intervalType.equals(TriggerEntity.IntervalType.YEARLY)) {
            return i18nHelper.getText("pl.com.tt.thescheduler.variables.interval.every-year", intervalDivider.toString(), trigger.getStartDate().toLocalDateTime().getDayOfMonth(), issueFieldParamService.getMonthNameForLoggedInUser(trigger.getStartDate()), issueFieldParamService.getTimeFormattedInTimeZoneForLoggedInUser(trigger.getStartDate()));
        } else {
            // Any interval type other than the four handled yields an error text instead of a
            // summary.
            return i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.no-interval-type");
        }
    }

    @Override
    public TriggerValidationResult validateTrigger(Trigger trigger, Long projectId) {

        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);

        TriggerValidationResult validationResult = new TriggerValidationResult();
        ErrorCollection errorCollection = validationResult.getErrorCollection();

        Timestamp startDate = trigger.getStartDate();
        Timestamp endDate = trigger.getEndDate();
        // Same date-order rule as for cron triggers: it is checked only when both dates are set,
        // and equal dates pass.
        if (startDate != null && endDate != null) {
            if (startDate.compareTo(endDate) <= 0) {
                validationResult.setStartDateValid(true);
                validationResult.setEndDateValid(true);
            } else {
                validationResult.setStartDateValid(false);
                errorCollection.addError("startDate", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.start-date"));

                validationResult.setEndDateValid(false);
                errorCollection.addError("endDate", i18nHelper.getText("pl.com.tt.thescheduler.errors.trigger.end-date"));
            }
        }

        // Interval triggers cannot run without a start date, since every fire time is counted from
        // it. The empty-date error is added only while the result still reports the start date as
        // valid.
        if (startDate == null && validationResult.isStartDateValid()) {
            errorCollection.addError("startDate", i18nHelper.getText("pl.com.tt.thescheduler.errors.start-date.empty"));
            validationResult.setStartDateValid(false);
        }

        return validationResult;
    }

    @Override
    public Optional<Schedule> getTriggerSchedule(Trigger trigger, Timestamp currentTime) {

        Timestamp startTime = trigger.getStartDate();
        // Walks through fire times until it reaches one not before currentTime; a fire time equal
        // to currentTime stops the loop. Example: daily, divider 1, start 1 Jan 08:00, current 3
        // Jan 09:00: 2 Jan, 3 Jan, then 4 Jan 08:00. The walk ends with null when the next time
        // would reach the end date.
        while (startTime != null && startTime.before(currentTime)) {
            startTime = calculateNextFireTimeForTrigger(trigger, startTime).orElse(null);
        }

        if (startTime == null) {
            return Optional.empty();
        }

        // MONTHLY and YEARLY need a measured gap because month and year lengths vary. Every other
        // type uses a fixed length from the interval type.
        switch (trigger.getIntervalType()) {
            case MONTHLY:
                return Optional.of(getMonthlySchedule(trigger, startTime));
            case YEARLY:
                return Optional.of(getYearlySchedule(trigger, startTime));
            default:
                return Optional.of(getConstantMillisecondsSchedule(trigger, startTime));
        }
    }

    private Schedule getMonthlySchedule(Trigger trigger, Timestamp startTime) {
        Timestamp nextFireTime = calculateNextFireTimeForMonthlyInterval(trigger, startTime);
        // Example: from 31 Jan the next monthly fire time is 28 Feb in a non-leap year, so the
        // interval is 28 × 86,400,000 = 2,419,200,000 ms.
        return getIntervalScheduleBetweenDates(trigger, startTime, nextFireTime);
    }

    private Schedule getYearlySchedule(Trigger trigger, Timestamp startTime) {
        Timestamp nextFireTime = calculateNextFireTimeForYearlyInterval(trigger, startTime);
        return getIntervalScheduleBetweenDates(trigger, startTime, nextFireTime);
    }

    private Schedule getIntervalScheduleBetweenDates(Trigger trigger, Timestamp startTime, Timestamp nextFireTime) {
        ZonedDateTime zonedStartTime = startTime.toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedNextFireTime = nextFireTime.toInstant().atZone(trigger.getTimeZone().toZoneId());

        // The gap is the difference between the two instants, so a daylight-saving change between
        // them makes it an hour longer or shorter.
        long millisecondsInterval = ChronoUnit.MILLIS.between(zonedStartTime, zonedNextFireTime);
        return Schedule.forInterval(millisecondsInterval, startTime);
    }

    private Schedule getConstantMillisecondsSchedule(Trigger trigger, Timestamp startTime) {
        // Length of one interval unit times the divider. The divider is widened to long before
        // multiplying.
        return Schedule.forInterval(trigger.getIntervalType().getIntervalLength() * Long.valueOf(trigger.getIntervalDivider()), startTime);
    }

    @Override
    public Optional<Timestamp> calculateNextFireTimeForTrigger(Trigger trigger, Timestamp currentTime) {

        // With no start date there is nothing to count from, so no fire time exists.
        if (trigger == null || trigger.getStartDate() == null) {
            return Optional.empty();
        }

        if (currentTime == null) {
            currentTime = new Timestamp(new Date().getTime());
        }

        Timestamp startTime = trigger.getStartDate();
        // Before the first run, the start date itself is the next fire time. The end-date check
        // here matches the exclusive end used below.
        if (startTime.after(currentTime)) {
            if (startTime.equals(trigger.getEndDate())) {
                return Optional.empty(); // trigger will be expiered and should not be taken
            }

            return Optional.of(startTime);
        }

        Timestamp nextFireTime;
        switch (trigger.getIntervalType()) {
            case MONTHLY:
                nextFireTime = calculateNextFireTimeForMonthlyInterval(trigger, currentTime);
                break;
            case YEARLY:
                nextFireTime = calculateNextFireTimeForYearlyInterval(trigger, currentTime);
                break;
            case DAILY:
                nextFireTime = calculateNextFireTimeForDailyInterval(trigger, currentTime);
                break;
            case WEEKLY:
                nextFireTime = calculateNextFireTimeForWeeklyInterval(trigger, currentTime);
                break;
            default:
                // Types other than the four handled raise IllegalArgumentException rather than
                // returning empty.
                throw new IllegalArgumentException("Wrong interval type!");
        }

        // A fire time at or after the end date ends the trigger, so the end date itself is never a
        // fire time.
        if (isEndDateBeforeNextFireTime(trigger.getEndDate(), nextFireTime)) {
            return Optional.empty();
        }

        return Optional.of(nextFireTime);
    }

    private Timestamp calculateNextFireTimeForMonthlyInterval(Trigger trigger, Timestamp currentTime) {
        ZonedDateTime zonedCurrentTime = currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedStartTime = trigger.getStartDate().toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedNextFireTime = zonedStartTime;

        // A divider of zero or less would keep the loop from moving forward, so it is rejected.
        if (trigger.getIntervalDivider() <= 0) {
            throw new IllegalArgumentException("Trigger interval divider must be positive number!");
        }

        // Each step is added to the start date, so a shorter month clamps only that fire time and
        // the start day comes back where the month allows it. For example, a start on 31 Jan plus
        // one month gives 28 Feb, and plus two months gives 31 Mar.
        long months = 0;
        // The loop stops at the first fire time strictly after currentTime.
        while (zonedCurrentTime.compareTo(zonedNextFireTime) >= 0) {
            months += trigger.getIntervalDivider();
            zonedNextFireTime = zonedStartTime.plusMonths(months);
        }

        return Timestamp.from(zonedNextFireTime.toInstant());
    }

    private Timestamp calculateNextFireTimeForYearlyInterval(Trigger trigger, Timestamp currentTime) {
        ZonedDateTime zonedCurrentTime = currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedStartTime = trigger.getStartDate().toInstant().atZone(trigger.getTimeZone().toZoneId());
        // The start is moved to the latest year on the start year's cycle that is not after the
        // current year, and one yearly step is added if that date is not after currentTime.
        ZonedDateTime zonedNextFireTime = zonedStartTime.withYear(zonedCurrentTime.getYear()
                - Math.floorMod(zonedCurrentTime.getYear() - zonedStartTime.getYear(), trigger.getIntervalDivider()));

        // Example: start 29 Feb 2020 10:00, divider 2, current 15 Mar 2023. floorMod(3, 2) is 1,
        // which gives 28 Feb 2022, because withYear clamps the day. That date is not after the
        // current time, so two years are added, giving 28 Feb 2024.
        if (zonedCurrentTime.compareTo(zonedNextFireTime) >= 0) {
            zonedNextFireTime = zonedNextFireTime.plusYears(trigger.getIntervalDivider());
        }

        // Undoes the clamp where the target month allows it: in the example, February 2024 has 29
        // days, so the date becomes 29 Feb 2024. The divider is not checked in this method, and a
        // divider of zero makes Math.floorMod throw ArithmeticException.
        if (zonedNextFireTime.getDayOfMonth() != zonedStartTime.getDayOfMonth()) {
            int lastDayOfMonth = zonedNextFireTime.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            zonedNextFireTime = zonedNextFireTime.withDayOfMonth(Math.min(zonedStartTime.getDayOfMonth(), lastDayOfMonth));
        }

        return Timestamp.from(zonedNextFireTime.toInstant());
    }

    private Timestamp calculateNextFireTimeForDailyInterval(Trigger trigger, Timestamp currentTime) {
        ZonedDateTime zonedCurrentTime = currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedStartTime = trigger.getStartDate().toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedNextFireTime = zonedStartTime;

        // The loop uses >= so a fire time exactly at currentTime is skipped, and the result is
        // strictly later. A divider of zero or less would make it loop forever, so it is rejected.
        if (trigger.getIntervalDivider() <= 0) {
            throw new IllegalArgumentException("Trigger interval divider must be positive number!");
        }

        while (zonedCurrentTime.compareTo(zonedNextFireTime) >= 0) {
            // plusDays keeps the local time of day in the trigger's zone across daylight-saving
            // changes.
            zonedNextFireTime = zonedNextFireTime.plusDays(trigger.getIntervalDivider());
        }

        return Timestamp.from(zonedNextFireTime.toInstant());
    }

    private Timestamp calculateNextFireTimeForWeeklyInterval(Trigger trigger, Timestamp currentTime) {
        ZonedDateTime zonedCurrentTime = currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedStartTime = trigger.getStartDate().toInstant().atZone(trigger.getTimeZone().toZoneId());
        ZonedDateTime zonedNextFireTime = zonedStartTime;

        if (trigger.getIntervalDivider() <= 0) {
            throw new IllegalArgumentException("Trigger interval divider must be positive number!");
        }

        while (zonedCurrentTime.compareTo(zonedNextFireTime) >= 0) {
            // Example: start 1 Jan 09:00, divider 2, current 10 Jan 12:00. 1 Jan is not after the
            // current time, so two weeks are added, giving 15 Jan 09:00.
            zonedNextFireTime = zonedNextFireTime.plusWeeks(trigger.getIntervalDivider());
        }

        return Timestamp.from(zonedNextFireTime.toInstant());
    }

    private boolean isEndDateBeforeNextFireTime(@Nullable Timestamp endDate, Timestamp nextFireTime) {
        // A null end date means no limit. Despite the name, a fire time equal to the end date also
        // counts as past it.
        return endDate != null && nextFireTime.compareTo(endDate) >= 0;
    }

    @Override
    public boolean isTriggerToBeRescheduled(Trigger trigger) {
        // Every interval trigger answers true, whatever its type or dates.
        return true;
    }
}
