/*
 * Handles cron-type scheduler triggers. It validates a trigger's dates and cron string, turns the
 * cron string into a readable description, works out the next fire time and builds the matching
 * scheduler Schedule. Next fire times come from a Quartz CronExpression read in the trigger's time
 * zone. They are moved up to the start date while that is still ahead, and dropped when they fall
 * after the end date. getTriggerSchedule calls calculateNextFireTimeForTrigger only as a gate, so
 * a trigger with no future run gets no schedule. Messages use the logged-in user's locale, except
 * the fallback description, which uses the JVM default locale.
 */
package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.cron.CronEditorBean;
import com.atlassian.jira.web.component.cron.generator.CronExpressionDescriptor;
import com.atlassian.jira.web.component.cron.parser.CronExpressionParser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.cron.CronExpressionValidator;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import net.redhogs.cronparser.Options;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Component
public class CronTriggerHandler implements TriggerHandler {

    /**
     * Type key returned by getTriggerType for this handler.
     */
    private static final TriggerEntity.TriggerType TRIGGER_TYPE = TriggerEntity.TriggerType.CRON;

    /**
     * Decides whether a cron string is acceptable during validation; parsing for fire times uses
     * Quartz separately.
     */
    private final CronExpressionValidator cronExpressionValidator;

    /**
     * Builds an I18nHelper for a given locale, so each message can be resolved per call in the
     * user's or the default locale.
     */
    private final I18nHelper.BeanFactory i18nHelperFactory;

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LocaleManager localeManager;

    @Autowired
    public CronTriggerHandler(@ComponentImport CronExpressionValidator cronExpressionValidator,
                              @ComponentImport I18nHelper.BeanFactory i18nHelperFactory,
                              @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                              @ComponentImport LocaleManager localeManager) {
        this.cronExpressionValidator = cronExpressionValidator;
        this.i18nHelperFactory = i18nHelperFactory;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.localeManager = localeManager;
    }

    @Override
    public TriggerEntity.TriggerType getTriggerType() {
        return TRIGGER_TYPE;
    }

    @Override
    public String getTriggerExpression(Trigger trigger) {
        // The raw cron string is the displayed expression, with no formatting.
        return trigger.getCronExpression();
    }

    @Override
    public String getTriggerExpressionSummary(Trigger trigger) {

        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        // The locale is looked up on every call, so a change in the user's settings shows up on
        // the next summary.
        Locale userLocale = localeManager.getLocaleFor(currentUser);

        /*
         * CronParser is used firstly but when getExpressionWithCronParser method throws exception,
         * getExpressionWithAtlassianUtilsAndDefaultLocale method is used.
         * */
        try {
            // Both attempts read the same raw expression, and any exception, not only
            // ParseException, moves on to the next step. The last resort is a fixed English text
            // that is not localized.
            return getExpressionWithCronParser(trigger.getCronExpression(), userLocale);
        } catch (Exception ex) {
            try {
                return getExpressionWithAtlassianUtilsAndDefaultLocale(trigger.getCronExpression());
            } catch (Exception exCron) {
                return "Cannot parse cron expression!";
            }
        }
    }

    @Override
    public TriggerValidationResult validateTrigger(Trigger trigger, Long projectId) {

        // Error texts are resolved in the current user's locale, because the errors are shown back
        // to that user.
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Locale userLocale = localeManager.getLocaleFor(currentUser);
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(userLocale);

        TriggerValidationResult validationResult = new TriggerValidationResult();
        ErrorCollection errorCollection = validationResult.getErrorCollection();

        Timestamp startDate = trigger.getStartDate();
        Timestamp endDate = trigger.getEndDate();
        // Date order is checked only when both dates are set, and equal start and end dates pass.
        // On failure both fields get an error, since either one may be the wrong value.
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

        String cronExpression = trigger.getCronExpression();
        // A missing expression gets its own message key, separate from an invalid one. A valid
        // expression leaves the cron flag as the result was constructed.
        if (cronExpression != null) {
            if (!cronExpressionValidator.isValid(cronExpression)) {
                validationResult.setCronExpressionValid(false);

                errorCollection.addError("cronExpression", i18nHelper.getText("pl.com.tt.thescheduler.errors.cron-expression"));
            }
        } else {
            validationResult.setCronExpressionValid(false);
            errorCollection.addError("cronExpression", i18nHelper.getText("pl.com.tt.thescheduler.errors.cron-expression.empty"));
        }

        return validationResult;
    }

    @Override
    public Optional<Schedule> getTriggerSchedule(Trigger trigger, Timestamp currentTime) {
        Schedule schedule = null;

        // The next fire time serves only as a check here: a trigger whose expression does not
        // parse, or whose runs are all past the end date, yields an empty Optional. Otherwise the
        // Schedule is the cron string itself, read in the trigger's time zone.
        if (calculateNextFireTimeForTrigger(trigger, currentTime).isPresent()) {
            schedule = Schedule.forCronExpression(trigger.getCronExpression(), trigger.getTimeZone());
        }
        return Optional.ofNullable(schedule);
    }

    @Override
    public Optional<Timestamp> calculateNextFireTimeForTrigger(Trigger trigger, Timestamp currentTime) {
        // when trigger is not set yet, return empty
        if (trigger == null) {
            return Optional.empty();
        }

        // A null currentTime means "now".
        if (currentTime == null) {
            currentTime = new Timestamp(new Date().getTime());
        }

        String expression = trigger.getCronExpression();
        CronExpression ce;
        try {
            // A ParseException ends in an empty result rather than an error. The time zone is set
            // so the cron fields are matched in the trigger's zone, not the JVM's.
            ce = new CronExpression(expression);
            ce.setTimeZone(trigger.getTimeZone());
        } catch (ParseException ex) {
            return Optional.empty();
        }

        if (trigger.getStartDate() != null) {
            // Works on a copy, so stepping back one millisecond does not change the trigger's own
            // start date.
            Timestamp start = new Timestamp(trigger.getStartDate().getTime());
            // Example: with an hourly cron at minute 0, a start of 10:00:00.000 and a current time
            // of 09:30, the search begins at 09:59:59.999 and returns 10:00. Starting from 10:00
            // would return 11:00.
            if (start.after(currentTime)) {
                // step back 1 ms so that the start date itself can be the next fire time
                start.setTime(start.getTime() - 1L);
                currentTime = start;
            }
        }

        Timestamp result = null;
        try {
            // Quartz returns null when no later time matches, which leaves the result empty.
            Date date = ce.getNextValidTimeAfter(currentTime);

            if (date != null) {
                result = new Timestamp(date.getTime());
                if (trigger.getEndDate() != null) {
                    Timestamp endTrigger = trigger.getEndDate();
                    // The comparison is strict, so a fire time exactly equal to the end date is
                    // still returned.
                    if (result.after(endTrigger)) {
                        result = null;
                    }
                }
            }
        } catch (Exception ex) {
            result = null;
        }
        return Optional.ofNullable(result);
    }

    /**
     * Fallback description built with the host's cron editor parser and pretty printer. It uses
     * the JVM default locale, not the user's.
     */
    private String getExpressionWithAtlassianUtilsAndDefaultLocale(String cronExpression) {
        CronExpressionParser cronExpressionParser = new CronExpressionParser(cronExpression);
        CronEditorBean cronEditorBean = cronExpressionParser.getCronEditorBean();

        Locale local = Locale.getDefault();
        I18nHelper i18nHelper = i18nHelperFactory.getInstance(local);
        CronExpressionDescriptor cronExpressionDescriptor = new CronExpressionDescriptor(i18nHelper);
        return cronExpressionDescriptor.getPrettySchedule(cronEditorBean);
    }

    /**
     * The expression first goes through the host's cron editor parser, and the cron string it
     * rebuilds is what gets described. The user's locale is passed on to the description library.
     */
    private String getExpressionWithCronParser(String cronExpression, Locale locale) throws ParseException {
        CronExpressionParser cronExpressionParser = new CronExpressionParser(cronExpression);
        CronEditorBean cronEditorBean = cronExpressionParser.getCronEditorBean();

        Options options = new Options();
        // Asks the describing library not to throw on a parse error, and to number days of the
        // week from 1, as Quartz does.
        options.setThrowExceptionOnParseError(false);
        options.setZeroBasedDayOfWeek(false);
        return net.redhogs.cronparser.CronExpressionDescriptor.getDescription(cronEditorBean.getCronString(), options, locale);
    }
}
