/*
 * Lets a scheduled job set a date or datetime custom field in one of three ways: a fixed date
 * typed into the field's own picker, a dynamic offset such as "2w 3d" added to the current time,
 * or the next fire time of the job's trigger. Form input passes through hasParam and
 * populateFromParams into a FieldDateValue stored under "fieldDateValue" in the field values
 * holder. populateDefaults and populateFromIssue fill that same entry, validateParams checks it,
 * and updateIssue turns it into a Timestamp on the issue. getCreateHtml embeds the wrapped field's
 * picker in a Velocity template along with the chosen mode. The token map built at construction
 * decides which duration units both validation and update accept.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.DurationUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.velocity.VelocityManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import webwork.action.Action;

@Scanned
@SuppressWarnings("unchecked")
public class DateFieldWrapper extends DefaultFieldWrapper {

    private static final Logger logger = Logger.getLogger(DateFieldWrapper.class.getName());

    /**
     * Duration units accepted in dynamic values. It is built per instance because the hour and
     * minute units depend on whether the wrapped field holds a time.
     */
    private Map<String, DateUtils.Duration> tokenMap;


    private CustomField fieldDateSystemField;
    private String fieldId;
    /**
     * True for datetime fields. It is set only in initTokenMap and passed to the template as
     * "dateTime".
     */
    private boolean dateTime = false;

    private TriggerService triggerService;

    private ApplicationProperties applicationProperties;
    private CustomFieldManager customFieldManager;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private VelocityManager velocityManager;

    /**
     * Constructor for wrappers with no scheduled job, so the NEXT_FIRE_TIME mode never sets a
     * value.
     */
    public DateFieldWrapper(CustomField fieldDateSystemField,
                            TriggerService triggerService,
                            ApplicationProperties applicationProperties,
                            CustomFieldManager customFieldManager,
                            JiraAuthenticationContext jiraAuthenticationContext,
                            VelocityManager velocityManager) {
        this(fieldDateSystemField,
                null,
                triggerService,
                applicationProperties,
                customFieldManager,
                jiraAuthenticationContext,
                velocityManager);
    }

    public DateFieldWrapper(CustomField fieldDateSystemField,
                            ScheduledJob scheduledJob,
                            TriggerService triggerService,
                            ApplicationProperties applicationProperties,
                            CustomFieldManager customFieldManager,
                            JiraAuthenticationContext jiraAuthenticationContext,
                            VelocityManager velocityManager
    ) {
        super(fieldDateSystemField, scheduledJob);
        this.fieldDateSystemField = fieldDateSystemField;
        this.triggerService = triggerService;
        this.applicationProperties = applicationProperties;
        this.customFieldManager = customFieldManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.velocityManager = velocityManager;

        fieldId = fieldDateSystemField.getId();
        // Must run after customFieldManager is assigned, because building the token map looks up
        // the field's type through it.
        initTokenMap();

    }

    /**
     * Builds the tokenMap of this instance, so "min" and "h" are accepted only when the wrapped
     * field is a datetime field.
     */
    private void initTokenMap() {
        tokenMap = new HashMap<>();
        // Lower-case "m" means months, so minutes need the separate "min" token added below.
        tokenMap.put("m", DateUtils.Duration.MONTH);
        tokenMap.put("w", DateUtils.Duration.WEEK);
        tokenMap.put("d", DateUtils.Duration.DAY);

        //test if is datetime
        CustomFieldType customFieldType = customFieldManager.getCustomFieldObject(orderableField.getId()).getCustomFieldType();
        // Only the datetime custom field type key adds hour and minute units. A plain date field,
        // or a null type, keeps only days, weeks and months.
        if (customFieldType != null && (customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime"))) {
            tokenMap.put("min", DateUtils.Duration.MINUTE);
            tokenMap.put("h", DateUtils.Duration.HOUR);
            dateTime = true;
        }
    }


    @Override
    public boolean hasParam(Map<String, String[]> params) {
        // Both keys must be present. For field id customfield_10000 they are
        // "customfield_10000-fieldDateType" and "customfield_10000-fieldDateValue".
        return params.containsKey("" + fieldId + "-fieldDateType")
                && params.containsKey("" + fieldId + "-fieldDateValue");
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {

        // Lets the wrapped field collect its own picker value as well, alongside the
        // FieldDateValue built below.
        fieldDateSystemField.populateFromParams(fieldValuesHolder, params);

        FieldDateValue.FieldDateType fieldDateType = FieldDateValue.FieldDateType.FIXED;
        String fieldDateValue = "";

        String[] fieldDateTypeValues = params.get("" + fieldId + "-fieldDateType");
        // An absent mode falls back to FIXED. An unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        if (fieldDateTypeValues != null && fieldDateTypeValues.length > 0)
            fieldDateType = FieldDateValue.FieldDateType.valueOf(fieldDateTypeValues[0]);

        String[] fieldDateValues = null;
        // A fixed date comes from the picker input named by the bare field id, and a dynamic one
        // from the separate value input. NEXT_FIRE_TIME reads neither and keeps the empty value.
        if (fieldDateType == FieldDateValue.FieldDateType.FIXED)
            fieldDateValues = params.get("" + fieldId);
        else if (fieldDateType == FieldDateValue.FieldDateType.DYNAMIC)
            fieldDateValues = params.get("" + fieldId + "-fieldDateValue");

        if (fieldDateValues != null && fieldDateValues.length > 0) {
            fieldDateValue = fieldDateValues[0];
            // Trimmed so that " 3d " is stored and later parsed as "3d".
            if (fieldDateValue != null)
                fieldDateValue = fieldDateValue.trim();
        }

        FieldDateValue fieldDateValueObject = new FieldDateValue();
        fieldDateValueObject.setFieldDateType(fieldDateType);
        fieldDateValueObject.setFieldDateValue(fieldDateValue);

        fieldValuesHolder.put("fieldDateValue", fieldDateValueObject);
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        // New forms start in FIXED mode with FieldDateValue's empty default text.
        FieldDateValue fieldDateValueObject = new FieldDateValue();
        fieldDateValueObject.setFieldDateType(FieldDateValue.FieldDateType.FIXED);

        fieldValuesHolder.put("fieldDateValue", fieldDateValueObject);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {

        fieldDateSystemField.populateFromIssue(fieldValuesHolder, issue);

        String fieldDateValue = "";
        // The cast expects a date or datetime custom field to hold a Timestamp. A null value
        // leaves the text empty.
        Timestamp timeValue = (Timestamp) customFieldManager.getCustomFieldObject(fieldDateSystemField.getId()).getValue(issue);

        if (timeValue != null) {
            // Formats with the date picker pattern, switching to the date-time picker pattern for
            // datetime fields, so the text matches the pattern updateIssue parses it back with.
            String formatDate = applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
            //test if is datetime
            CustomFieldType customFieldType = customFieldManager.getCustomFieldObject(orderableField.getId()).getCustomFieldType();
            if (customFieldType != null && (customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime"))) {
                formatDate = applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT);
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
            fieldDateValue = sdf.format(timeValue);
        }


        FieldDateValue fieldDateValueObject = new FieldDateValue();
        fieldDateValueObject.setFieldDateType(FieldDateValue.FieldDateType.FIXED);
        // Existing values always load as FIXED, because only the resulting timestamp is stored on
        // the issue.
        fieldDateValueObject.setFieldDateValue(fieldDateValue);

        fieldValuesHolder.put("fieldDateValue", fieldDateValueObject);
    }

    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18nHelper, Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();

        // Relies on a populate method having stored the FieldDateValue first. Without it this is
        // null and the next line throws NullPointerException.
        FieldDateValue fieldDateValueObject = (FieldDateValue) fieldValuesHolder.get("fieldDateValue");
        if (fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.FIXED) {
            Map<String, Object> ddFieldValuesHolder = new HashMap<>();
            ddFieldValuesHolder.put(fieldId, fieldDateValueObject.getFieldDateValue());

            // Fixed dates are checked by the wrapped field itself, under the create-issue
            // operation.
            OperationContext ddOperationContext = new OperationContextImpl(
                    IssueOperations.CREATE_ISSUE_OPERATION,
                    fieldValuesHolder);

            fieldDateSystemField.validateParams(ddOperationContext, errorCollection, i18nHelper, issue, fieldScreenRenderLayoutItem);
        } else if (fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.DYNAMIC) {
            String fieldDateValue = fieldDateValueObject.getFieldDateValue();
            Locale loggedInUserLocale = jiraAuthenticationContext.getLocale();
            try {
                // A required field with a blank dynamic value gets the empty-value error. Every
                // other value goes to the parser.
                if (fieldScreenRenderLayoutItem.isRequired() && (fieldDateValue == null || fieldDateValue.isEmpty())) {
                    errorCollection.getErrors().put(
                            "fieldDateValue",
                            i18nHelper.getText("pl.com.tt.thescheduler.errors.dynamic-date.empty"));
                } else {

                    // 86400 seconds per day and 604800 per week, the lengths the parser uses for
                    // the "d" and "w" units.
                    final long secondsPerDay = 1 * 24 * 60 * 60;
                    final long secondsPerWeek = 7 * secondsPerDay;
                    // parsing only checks that the duration is valid
                    Long.valueOf(DurationUtils.getDurationSeconds(fieldDateValue, secondsPerDay, secondsPerWeek, DateUtils.Duration.DAY, loggedInUserLocale, tokenMap));
                }
            } catch (Exception e) {
                // Any exception from the parser is reported as the invalid-value error under the
                // fieldDateValue key.
                errorCollection.getErrors().put(
                        "fieldDateValue",
                        i18nHelper.getText("pl.com.tt.thescheduler.errors.dynamic-date.invalid"));
            }
        }
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);

        FieldDateValue fieldDateValueObject = (FieldDateValue) fieldValuesHolder.get("fieldDateValue");
        if (fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.FIXED) {
            // Uses the same pattern choice as populateFromIssue, so a date loaded from an issue
            // parses back here with the default locale.
            String format = applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
            CustomFieldType customFieldType = customFieldManager.getCustomFieldObject(orderableField.getId()).getCustomFieldType();
            if (customFieldType != null && (customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime"))) {
                format = applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT);
            }
            String dateString = fieldDateValueObject.getFieldDateValue();
            Timestamp dateTimestamp = null;
            if (dateString != null && !dateString.isEmpty()) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(format, applicationProperties.getDefaultLocale());
                    Date date = formatter.parse(dateString);
                    dateTimestamp = new Timestamp(date.getTime());
                } catch (ParseException ex) {
                    // Text that does not parse is logged and leaves dateTimestamp null, so the
                    // issue's field is not changed.
                    logger.log(Level.SEVERE, null, ex);
                }
            }

            // Blank text also skips the update, leaving the existing value in place.
            if (dateTimestamp != null) {
                Map<String, Object> ddFieldValuesHolder = new HashMap<>();
                ddFieldValuesHolder.put(fieldId, dateTimestamp);
                mutableIssue.setCustomFieldValue(customField, dateTimestamp);
            }
        } else if (fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.DYNAMIC) {
            Locale loggedInUserLocale = jiraAuthenticationContext.getLocale();
            String fieldDateValue = fieldDateValueObject.getFieldDateValue();
            final long secondsPerDay = 1 * 24 * 60 * 60;
            final long secondsPerWeek = 7 * secondsPerDay;
            // Stays 0 if parsing fails, which sets the field to the current time.
            Long duration = 0L;
            try {
                // Example: "1w 2d" gives 604800 + 2 × 86400 = 777600 seconds, which is nine days.
                duration = DurationUtils.getDurationSeconds(fieldDateValue, secondsPerDay, secondsPerWeek, DateUtils.Duration.DAY, loggedInUserLocale, tokenMap);
            } catch (InvalidDurationException e) {
                e.printStackTrace();
            }
            // The offset is applied to the current time, in the default time zone, at the moment
            // the issue is updated.
            Calendar calendar = Calendar.getInstance();

            // The seconds are added as an int.
            calendar.add(Calendar.SECOND, duration.intValue());

            long timeInMillis = calendar.getTimeInMillis();

            mutableIssue.setCustomFieldValue(customField, new Timestamp(timeInMillis));
        } else if (fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.NEXT_FIRE_TIME
                && scheduledJob != null) {
            // Sets the field only if the service returns a next fire time. Otherwise, as with a
            // null scheduledJob, the field is left untouched.
            triggerService
                    .getNextFireTimeForScheduledJob(scheduledJob)
                    .ifPresent(nextFireTime -> mutableIssue.setCustomFieldValue(customField, nextFireTime));
        }
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {

        Map<String, Object> displayParameters = new HashMap<>();
        // Renders the wrapped picker in the AUI theme without its own label. The field's name and
        // required flag are passed to the template separately.
        displayParameters.put("theme", "aui");
        displayParameters.put("noLabel", true);

        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();

        FieldDateValue fieldDateValueObject = (FieldDateValue) fieldValuesHolder.get("fieldDateValue");
        String fieldDateValue = null;
        if (fieldDateValueObject != null && fieldDateValueObject.getFieldDateType() != null && fieldDateValueObject.getFieldDateType() == FieldDateValue.FieldDateType.FIXED) {
            fieldDateValue = fieldDateValueObject.getFieldDateValue();
        }

        Map<String, Object> ddFieldValuesHolder = new HashMap<>();
        ddFieldValuesHolder.put(fieldId, fieldDateValue);

        // The picker is rendered from the original operation context and embedded in the template
        // as fieldDateFieldHtml.
        String fieldDateFieldHtml = fieldDateSystemField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);

        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("fieldDateFieldHtml", fieldDateFieldHtml);
        velocityContext.put("action", action);
        velocityContext.put("required", fieldLayoutItem.isRequired());
        velocityContext.put("name", fieldLayoutItem.getOrderableField().getName());
        velocityContext.put("fieldId", fieldId);
        velocityContext.put("dateTime", dateTime);
        // This is null when no populate method has run, which the null checks above allow for.
        velocityContext.put("fieldDateValueObject", fieldDateValueObject);

        String fieldHtml = velocityManager.getBody("/templates/fields/", "DateFieldWrapper.vm", velocityContext);

        return fieldHtml;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        // Ignores the caller's displayParameters. The four-argument version always builds its own.
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue);
    }

    public static class FieldDateValue {

        public static enum FieldDateType {
            FIXED,          // Fixed date
            DYNAMIC,        // Dynamic date (currentDate + $X d/w/m)
            NEXT_FIRE_TIME  // Date of the next fire time
            ;
        }

        /**
         * Defaults to FIXED with empty text, the same state populateDefaults produces.
         */
        private FieldDateType fieldDateType = FieldDateType.FIXED;
        private String fieldDateValue = "";

        public FieldDateType getFieldDateType() {
            return fieldDateType;
        }

        public void setFieldDateType(FieldDateType fieldDateType) {
            this.fieldDateType = fieldDateType;
        }

        public String getFieldDateValue() {
            return fieldDateValue;
        }

        public void setFieldDateValue(String fieldDateValue) {
            this.fieldDateValue = fieldDateValue;
        }

    }

}
