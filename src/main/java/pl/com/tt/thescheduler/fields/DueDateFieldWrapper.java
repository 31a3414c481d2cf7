/*
 * Adapts Jira's due-date system field so that a scheduled job can set a due date in one of three
 * ways: a fixed date, a relative duration, or the job's next fire time. Form input is read into a
 * DueDateValue stored under the "dueDateValue" key of the field values holder, and validation,
 * rendering and issue update all read that object back. Fixed dates are passed to the wrapped
 * DueDateSystemField in a separate holder keyed "duedate". Dynamic durations are parsed with
 * DurationUtils and added to the execution time, and next fire times come from TriggerService for
 * the scheduledJob held by the superclass. One of the populate methods must run before
 * validateParams, updateIssue or getCreateHtml, because those cast and dereference the stored
 * object.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.DurationUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.velocity.VelocityManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.UrlService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import webwork.action.Action;

@Scanned
public class DueDateFieldWrapper extends DefaultFieldWrapper {

    /**
     * Builds a wrapper without a scheduled job, so NEXT_FIRE_TIME values leave the issue's due
     * date untouched in updateIssue.
     */
    public DueDateFieldWrapper(
            DueDateSystemField dueDateSystemField,
            TriggerService triggerService,
            JiraAuthenticationContext jiraAuthenticationContext,
            VelocityManager velocityManager,
            UrlService urlService) {
        this(dueDateSystemField, null, triggerService, jiraAuthenticationContext, velocityManager, urlService);
    }

    /**
     * The scheduledJob may be null; it goes to the superclass and is read back as scheduledJob
     * when the next fire time is computed.
     */
    public DueDateFieldWrapper(
            DueDateSystemField dueDateSystemField,
            ScheduledJob scheduledJob,
            TriggerService triggerService,
            JiraAuthenticationContext jiraAuthenticationContext,
            VelocityManager velocityManager,
            UrlService urlService) {
        super(dueDateSystemField, scheduledJob);
        this.dueDateSystemField = dueDateSystemField;
        this.triggerService = triggerService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.velocityManager = velocityManager;
        this.urlService = urlService;
    }

    /**
     * Requires the type selector plus either the relative-value input or the standard date input;
     * for example {dueDateType, duedate} passes, but dueDateType alone does not.
     */
    @Override
    public boolean hasParam(Map<String, String[]> params) {
        return params.containsKey("dueDateType")
                && (params.containsKey("dueDateValue") || params.containsKey("duedate"));
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {

        // These defaults apply when a parameter is missing: the type falls back to FIXED and the
        // value to an empty string.
        DueDateValue.DueDateType dueDateType = DueDateValue.DueDateType.FIXED;
        String dueDateValue = "";

        String[] dueDateTypeValues = params.get("dueDateType");
        if (dueDateTypeValues != null && dueDateTypeValues.length > 0) {
            // valueOf throws IllegalArgumentException for any name other than FIXED, DYNAMIC or
            // NEXT_FIRE_TIME, so the request must send one of those exact names.
            dueDateType = DueDateValue.DueDateType.valueOf(dueDateTypeValues[0]);
        }


        String[] dueDateValues = null;
        // The type decides which input is read: FIXED reads the date picker's "duedate" and
        // DYNAMIC reads "dueDateValue". NEXT_FIRE_TIME reads neither and keeps the empty value.
        if  (dueDateType == DueDateValue.DueDateType.FIXED) {
            dueDateValues = params.get("duedate");
        } else if (dueDateType == DueDateValue.DueDateType.DYNAMIC) {
            dueDateValues = params.get("dueDateValue");
        }

        if (dueDateValues != null && dueDateValues.length > 0) {
            dueDateValue = dueDateValues[0];
            // A null first element stays null here; for a DYNAMIC value, validateParams treats
            // null as empty when the field is required.
            if (dueDateValue != null) {
                dueDateValue = dueDateValue.trim();
            }
        }

        DueDateValue dueDateValueObject = new DueDateValue();
        dueDateValueObject.setDueDateType(dueDateType);
        dueDateValueObject.setDueDateValue(dueDateValue);

        // Every later step in this class reads the value back from this key, not from the system
        // field's "duedate" key.
        fieldValuesHolder.put("dueDateValue", dueDateValueObject);
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        // New configurations start as an empty fixed date, the same state that populateFromParams
        // produces when no parameters are given.
        DueDateValue dueDateValueObject = new DueDateValue();
        dueDateValueObject.setDueDateType(DueDateValue.DueDateType.FIXED);
        dueDateValueObject.setDueDateValue("");
        fieldValuesHolder.put("dueDateValue", dueDateValueObject);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {

        // A throwaway holder lets the system field format the issue's due date its own way, and
        // only its "duedate" entry is kept.
        Map<String, Object> ddFieldValuesHolder = new HashMap<>();
        dueDateSystemField.populateFromIssue(ddFieldValuesHolder, issue);

        String dueDateValue = (String) ddFieldValuesHolder.get("duedate");

        // An issue without a due date yields an empty string rather than null.
        if (dueDateValue == null) {
            dueDateValue = "";
        }

        DueDateValue dueDateValueObject = new DueDateValue();
        // Values taken from an existing issue are always FIXED, since the issue stores only a
        // concrete date.
        dueDateValueObject.setDueDateType(DueDateValue.DueDateType.FIXED);
        dueDateValueObject.setDueDateValue(dueDateValue);
        fieldValuesHolder.put("dueDateValue", dueDateValueObject);
    }

    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection,
                               I18nHelper i18nHelper, Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {

        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
        DueDateValue dueDateValueObject = (DueDateValue) fieldValuesHolder.get("dueDateValue");

        // A NEXT_FIRE_TIME value matches neither branch, so it adds no errors.
        if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.FIXED) {

            Map<String, Object> ddFieldValuesHolder = new HashMap<>();
            ddFieldValuesHolder.put("duedate", dueDateValueObject.getDueDateValue());

            // The system field validates its own "duedate" key, so the fixed value is copied into
            // a separate create-operation context.
            OperationContext ddOperationContext =
                    new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, ddFieldValuesHolder);
            dueDateSystemField.validateParams(ddOperationContext, errorCollection, i18nHelper, issue, fieldScreenRenderLayoutItem);

        } else if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.DYNAMIC) {
            String dueDateValue = dueDateValueObject.getDueDateValue();

            Locale loggedInUserLocale = jiraAuthenticationContext.getLocale();

            try {
                // An empty value is an error only when the screen marks the field required. An
                // empty optional value still goes to the parser, and any exception there is
                // reported as invalid.
                if (fieldScreenRenderLayoutItem.isRequired() && (dueDateValue == null || dueDateValue.isEmpty())) {
                    errorCollection.getErrors().put("dueDateValue", i18nHelper.getText("pl.com.tt.thescheduler.errors.dynamic-date.empty"));
                } else {
                    // parsing only checks that the duration is valid
                    long secondsPerDay = 86400;
                    long secondsPerWeek = secondsPerDay * 7;
                    // A day counts as 86400 seconds and a week as 604800. Tokens map through
                    // TOKEN_MAP, and DAY is the default unit for a number without a token.
                    Long.valueOf(DurationUtils.getDurationSeconds(dueDateValue
                            , secondsPerDay, secondsPerWeek, DateUtils.Duration.DAY, loggedInUserLocale, TOKEN_MAP));
                }

            } catch (Exception e) {
                // Any failure from the parser, checked or runtime, produces the same invalid-value
                // message.
                errorCollection.getErrors().put("dueDateValue", i18nHelper.getText("pl.com.tt.thescheduler.errors.dynamic-date.invalid"));
            }
        }
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue,
                            Map<String, Object> fieldValuesHolder) {
        // Delegates with an ExecutionData built with nothing set. When its timestamp is null,
        // dynamic dates count from now and the trigger service is called without a base time.
        this.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder, ExecutionData.builder().build());
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem,
                            MutableIssue mutableIssue,
                            Map<String, Object> fieldValuesHolder,
                            ExecutionData executionData) {

        DueDateValue dueDateValueObject = (DueDateValue) fieldValuesHolder.get("dueDateValue");

        // When present, the execution time is the base for both relative types.
        final Timestamp executionTimestamp = executionData.getExecutionTimestamp();

        if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.FIXED) {

            Map<String, Object> ddFieldValuesHolder = new HashMap<>();
            ddFieldValuesHolder.put("duedate", dueDateValueObject.getDueDateValue());
            // Fixed values are written by the system field, which parses the date string itself.
            dueDateSystemField.updateIssue(fieldLayoutItem, mutableIssue, ddFieldValuesHolder);

        } else if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.DYNAMIC) {

            String dueDateValue = dueDateValueObject.getDueDateValue();

            Locale loggedInUserLocale = jiraAuthenticationContext.getLocale();

            long secondsPerDay = 86400;
            long secondsPerWeek = secondsPerDay * 7;

            Long duration = 0L;
            try {
                // For example, "2w" with a week of 604800 seconds gives 1209600 seconds, which is
                // 14 days. If parsing throws, the trace is printed and the duration stays 0, so
                // the due date equals the base time.
                duration = DurationUtils.getDurationSeconds(dueDateValue
                        , secondsPerDay, secondsPerWeek, DateUtils.Duration.DAY, loggedInUserLocale, TOKEN_MAP);
            } catch (InvalidDurationException e) {
                e.printStackTrace();
            }

            // Calendar.getInstance starts at the current time in the JVM default time zone, and
            // that remains the base when no execution timestamp is given.
            Calendar calendar = Calendar.getInstance();

            if (executionTimestamp != null) {
                calendar.setTimeInMillis(executionTimestamp.getTime());
            }

            // Seconds are added as an int, so 1209600 seconds moves the base forward 14 days.
            calendar.add(Calendar.SECOND, duration.intValue());
            long timeInMillis = calendar.getTimeInMillis();

            Timestamp dueDate = new Timestamp(timeInMillis);
            mutableIssue.setDueDate(dueDate);

        } else if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.NEXT_FIRE_TIME) {
            // Without a scheduled job nothing is set, and the issue keeps its current due date.
            if (scheduledJob != null) {

                Optional< Timestamp > nextFireTime;

                if (executionTimestamp != null) {
                    nextFireTime = triggerService.getNextFireTimeForScheduledJob(scheduledJob, executionTimestamp);
                } else {
                    nextFireTime = triggerService.getNextFireTimeForScheduledJob(scheduledJob);
                }

                // An empty Optional also leaves the due date unchanged.
                nextFireTime.ifPresent(nextFireTimestamp -> { mutableIssue.setDueDate(nextFireTimestamp); });
            }
        }
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext,
                                Action action, Issue issue) {

        // The system field's date picker is rendered with the AUI theme and without a label; the
        // field name is passed to the template separately.
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        displayParameters.put("noLabel", true);

        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
        DueDateValue dueDateValueObject = (DueDateValue) fieldValuesHolder.get("dueDateValue");

        // Only FIXED values prefill the date picker. For other types it renders empty, while the
        // whole DueDateValue is passed to the template as dueDateValueObject.
        String dueDateValue = null;

        if (dueDateValueObject.getDueDateType() == DueDateValue.DueDateType.FIXED) {
            dueDateValue = dueDateValueObject != null ? dueDateValueObject.getDueDateValue() : null;
        }

        Map<String, Object> ddFieldValuesHolder = new HashMap<>();
        ddFieldValuesHolder.put("duedate", dueDateValue);

        OperationContext ddOperationContext =
                new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, ddFieldValuesHolder);
        String dueDateFieldHtml = dueDateSystemField.getCreateHtml(fieldLayoutItem, ddOperationContext, action, issue, displayParameters);

        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("dueDateFieldHtml", dueDateFieldHtml);
        velocityContext.put("action", action);
        velocityContext.put("required", fieldLayoutItem.isRequired());
        velocityContext.put("name", fieldLayoutItem.getOrderableField().getName());
        velocityContext.put("dueDateValueObject", dueDateValueObject);
        velocityContext.put("timeTrackingHelpLink", urlService.getTimeTrackingHelpLink());

        String fieldHtml = velocityManager.getBody("/templates/fields/", "DuedateFieldWrapper.vm", velocityContext);

        return fieldHtml;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext,
                                Action action, Issue issue, Map displayParameters) {
        // Display parameters from the caller are ignored; the four-argument form builds its own.
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue);
    }

    /**
     * Only the tokens m, w and d are mapped, to month, week and day units. The map is filled once
     * in the static block and only read afterwards.
     */
    private static final Map<String, DateUtils.Duration> TOKEN_MAP = new HashMap<String, DateUtils.Duration>();

    static {
        TOKEN_MAP.put("m", DateUtils.Duration.MONTH);
        TOKEN_MAP.put("w", DateUtils.Duration.WEEK);
        TOKEN_MAP.put("d", DateUtils.Duration.DAY);
    }

    private DueDateSystemField dueDateSystemField;
    private TriggerService triggerService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private VelocityManager velocityManager;
    private UrlService urlService;

    /**
     * Carries the chosen type and its raw text between the populate, validate, update and render
     * steps, and starts as an empty FIXED value.
     */
    public static class DueDateValue {
        private DueDateType dueDateType = DueDateType.FIXED;

        private String dueDateValue = "";

        /**
         * FIXED holds a date string for the system field, DYNAMIC holds duration text, and
         * NEXT_FIRE_TIME holds no value.
         */
        public static enum DueDateType {
            FIXED,
            DYNAMIC,
            NEXT_FIRE_TIME
        }

        public DueDateType getDueDateType() {
            return dueDateType;
        }

        public void setDueDateType(DueDateType dueDateType) {
            this.dueDateType = dueDateType;
        }

        public String getDueDateValue() {
            return dueDateValue;
        }

        public void setDueDateValue(String dueDateValue) {
            this.dueDateValue = dueDateValue;
        }
    }

}
