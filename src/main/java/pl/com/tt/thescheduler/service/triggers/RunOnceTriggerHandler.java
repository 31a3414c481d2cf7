/*
 * Implements the trigger kind that fires a single time, at its execution date. The expression and
 * summary texts are localized for the logged-in user; a fresh I18nHelper is built from that user's
 * locale on every call, so no per-user state is kept between calls. Validation only requires an
 * execution date to be present. Scheduling, next-fire-time and state each compare that one
 * execution date against a reference time, and a date that is not strictly later yields no
 * schedule and no next fire time.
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
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.IssueFieldParamService;

/**
 * Trigger handler for triggers that fire only once, at their execution date.
 * <p/>
 * See also {@link TriggerHandler}
 */
@Component
public class RunOnceTriggerHandler implements TriggerHandler {

    /**
     * Key under which TriggerHandlerProvider indexes this handler, so it must be unique across all
     * handlers.
     */
    private static final TriggerEntity.TriggerType TRIGGER_TYPE = TriggerEntity.TriggerType.RUN_ONCE;

    private final I18nHelper.BeanFactory i18nHelperFactory;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LocaleManager localeManager;
    private final IssueFieldParamService issueFieldParamService;

    @Autowired
    public RunOnceTriggerHandler(@ComponentImport I18nHelper.BeanFactory i18nHelperFactory,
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

        return i18nHelper.getText("pl.com.tt.thescheduler.variables.run-once");
    }

    @Override
    public String getTriggerExpressionSummary(Trigger trigger) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);
        // Formatted in the trigger's own time zone, not the viewer's, and passed as the first
        // argument of the summary message.
        String executionDate = issueFieldParamService.getDateTimeFormatted(trigger.getExecutionDate(), trigger.getTimeZone());

        return i18nHelper.getText("pl.com.tt.thescheduler.variables.run-once.summary", executionDate);
    }

    @Override
    public TriggerValidationResult validateTrigger(Trigger trigger, Long projectId) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);
        TriggerValidationResult validationResult = new TriggerValidationResult();
        ErrorCollection errorCollection = validationResult.getErrorCollection();

        Timestamp executionDate = trigger.getExecutionDate();
        // The error is keyed by the field name so it can be shown beside that field, and the flag
        // is cleared so callers can test the date's validity without scanning the error
        // collection.
        if (executionDate == null && validationResult.isExecutionDateValid()) {
            errorCollection.addError("executionDate", i18nHelper.getText("pl.com.tt.thescheduler.errors.execution-date.empty"));
            validationResult.setExecutionDateValid(false);
        }

        return validationResult;
    }

    @Override
    public Optional<Schedule> getTriggerSchedule(Trigger trigger, Timestamp currentTime) {
        Timestamp executionTime = trigger.getExecutionDate();
        Schedule schedule = null;
        // Expects a non-null execution date, as enforced by validateTrigger. The comparison is
        // strict: an execution date equal to currentTime yields an empty Optional, the same as a
        // past one.
        if (executionTime.after(currentTime)) {
            schedule = Schedule.runOnce(executionTime);
        }
        return Optional.ofNullable(schedule);
    }

    @Override
    public Optional<Timestamp> calculateNextFireTimeForTrigger(Trigger trigger, Timestamp currentTime) {
        // Unlike getTriggerSchedule, a missing trigger or execution date yields an empty result
        // instead of failing.
        if (trigger == null || trigger.getExecutionDate() == null) {
            return Optional.empty();
        } else {
            // A null reference time falls back to the current system time.
            if (currentTime == null) {
                currentTime = new Timestamp(new Date().getTime());
            }
            // Example: execution date 10:00 with current time 09:59 returns 10:00, while a current
            // time of 10:00 or later returns empty.
            return currentTime.before(trigger.getExecutionDate()) ? Optional.of(trigger.getExecutionDate()) : Optional.empty();
        }
    }

    @Override
    public ScheduleState getTriggerState(Trigger trigger, Optional<Calendar> calendarOptional, Timestamp currentTime) {
        // The day is taken in the trigger's time zone, so the day-off check uses the trigger's
        // local date. For example, 23:30 UTC in a UTC+2 zone counts as the following day.
        LocalDate currentDate = currentTime != null ? currentTime.toInstant().atZone(trigger.getTimeZone().toZoneId()).toLocalDate() : Instant.now().atZone(trigger.getTimeZone().toZoneId()).toLocalDate();
        Timestamp referenceTime = currentTime != null ? currentTime : Timestamp.from(Instant.now());
        // With no calendar the result is false, so CALENDAR_DAY_OFF can only come from a calendar
        // entry matching today's date.
        boolean isCalendarDayNow = calendarOptional.map(calendar -> calendar.getCalendarDateList().stream().anyMatch(calendarDate -> calendarDate.getDate().isEqual(currentDate)))
                .orElse(false);

        ScheduleState triggerState;

        // Expiry is checked before skipping, the reverse of the default order in TriggerHandler. A
        // past one-shot trigger is therefore EXPIRED even if it is marked for skipping. Start and
        // end dates are ignored, so PENDING is never returned.
        if (trigger.getExecutionDate().before(referenceTime)) {
            triggerState = ScheduleState.EXPIRED;
        } else if (trigger.isRecentManualExecutionSj() && trigger.isSkipScheduledExecutionAfterManual()) {
            triggerState = ScheduleState.SKIPPING;
        } else if (isCalendarDayNow) {
            triggerState = ScheduleState.CALENDAR_DAY_OFF;
        } else {
            triggerState = ScheduleState.ACTIVE;
        }

        return triggerState;
    }
}
