/*
 * Wraps the reporter system field so that a scheduled job, when run manually, can set the issue's
 * reporter to the performer from the execution data. Each populate method first lets the reporter
 * field fill the field values holder. It then stores a ReporterValue under the fixed key
 * "reporterValue", holding the chosen mode and a display string. getCreateHtml reads that entry to
 * render a Velocity template around the reporter field's create HTML. updateIssue reads it after
 * the reporter field has written the issue, so a populate method must run before either of them.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.velocity.VelocityManager;

import java.util.HashMap;
import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

import webwork.action.Action;

@Scanned
public class ReporterFieldWrapper extends DefaultFieldWrapper {

    /**
     * Checkbox parameter; it counts as checked only when its first value equals "MANUAL_EXECUTOR".
     */
    private static final String REPORTER_FIELD_CHECKBOX_PARAMS_KEY = "reporter-reporterFieldType";
    /**
     * Request parameter carrying the submitted reporter; only its first value is kept as the
     * display string.
     */
    private static final String REPORTER_FIELD_PARAMS_KEY = "reporter";

    private ReporterSystemField reporterSystemField;
    private VelocityManager velocityManager;

    public ReporterFieldWrapper(ReporterSystemField reporterSystemField, VelocityManager velocityManager) {
        this(reporterSystemField, null, velocityManager);
    }

    public ReporterFieldWrapper(ReporterSystemField reporterSystemField, ScheduledJob scheduledJob, VelocityManager velocityManager) {
        super(reporterSystemField, scheduledJob);
        this.reporterSystemField = reporterSystemField;
        this.velocityManager = velocityManager;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        // The reporter field renders its own input with the AUI theme, and that HTML is embedded
        // in the wrapper template.
        String reporterFieldHtml = reporterSystemField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);

        // Null when no populate method has stored "reporterValue" for this holder; the template
        // then receives null.
        ReporterValue reporterValueObject = (ReporterValue) operationContext.getFieldValuesHolder().get("reporterValue");

        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("i18n", (I18nHelper) action);
        velocityContext.put("reporterFieldHtml", reporterFieldHtml);
        velocityContext.put("reporterValue", reporterValueObject);

        String fieldHtml = velocityManager.getBody("/templates/fields/", "ReporterFieldWrapper.vm", velocityContext);
        return fieldHtml;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        // The caller's display parameters are ignored in favour of the AUI parameters built in the
        // four-argument overload.
        String fieldHtml = getCreateHtml(fieldLayoutItem, operationContext, action, issue);

        return fieldHtml;
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        // The reporter field stores its own parsed value first, and updateIssue later applies it.
        reporterSystemField.populateFromParams(fieldValuesHolder, params);

        ReporterValue reporterValueObject = new ReporterValue();

        if (params.containsKey(REPORTER_FIELD_PARAMS_KEY) && params.get(REPORTER_FIELD_PARAMS_KEY).length > 0) {
            reporterValueObject.setReporterValue(params.get(REPORTER_FIELD_PARAMS_KEY)[0]);
        }

        reporterValueObject.setReporterType(ReporterValue.ReporterType.NORMAL);

        // compareTo returning 0 means exact, case-sensitive equality. Example: "MANUAL_EXECUTOR"
        // selects MANUAL_EXECUTOR, while any other value leaves NORMAL.
        if (params.containsKey(REPORTER_FIELD_CHECKBOX_PARAMS_KEY)
                && params.get(REPORTER_FIELD_CHECKBOX_PARAMS_KEY)[0].compareTo(ReporterValue.ReporterType.MANUAL_EXECUTOR.toString()) == 0) {
            reporterValueObject.setReporterType(ReporterValue.ReporterType.MANUAL_EXECUTOR);
        }
        // Unlike the multi-user wrapper, this key is fixed rather than derived from a field id.
        fieldValuesHolder.put("reporterValue", reporterValueObject);
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        reporterSystemField.populateDefaults(fieldValuesHolder, issue);

        ReporterValue reporterValueObject = new ReporterValue();

        // A new job starts in NORMAL mode with an empty display string.
        reporterValueObject.setReporterType(ReporterValue.ReporterType.NORMAL);
        reporterValueObject.setReporterValue("");

        fieldValuesHolder.put("reporterValue", reporterValueObject);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        reporterSystemField.populateFromIssue(fieldValuesHolder, issue);

        // Reads the value the reporter field has just stored under "reporter"; a missing value
        // becomes the empty string.
        String reporterValue = (String) fieldValuesHolder.get("reporter");
        if (reporterValue == null) {
            reporterValue = "";
        }

        ReporterValue reporterValueObject = new ReporterValue();

        // The mode is always reset to NORMAL here, so a checkbox choice is not recovered from an
        // issue.
        reporterValueObject.setReporterType(ReporterValue.ReporterType.NORMAL);
        reporterValueObject.setReporterValue(reporterValue);

        fieldValuesHolder.put("reporterValue", reporterValueObject);
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        // The reporter from the holder is written first; the manual branch below then overwrites
        // it. Reversing the order would lose the performer.
        reporterSystemField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);

        // Expects a populate method to have stored "reporterValue" for this holder beforehand.
        ReporterValue reporterValueObject = (ReporterValue) fieldValuesHolder.get("reporterValue");

        // The override applies only when MANUAL_EXECUTOR was chosen and the execution type is
        // MANUAL; otherwise the holder's reporter stays on the issue.
        if (reporterValueObject.getReporterType().equals(ReporterValue.ReporterType.MANUAL_EXECUTOR)
                && executionData.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)) {

            ApplicationUser mutableIssueReporter = executionData.getPerformer();

            mutableIssue.setReporter(executionData.getPerformer());

            // The display string becomes the performer's user name.
            reporterValueObject.setReporterValue(mutableIssueReporter.getName());
        }
    }

    /**
     * Helper class used to obtain reporter value and information if reporter has been set to manual executor
     */
    public static class ReporterValue {
        /**
         * These defaults make a fresh object NORMAL with an empty string before any setter is
         * called.
         */
        private ReporterType reporterType = ReporterType.NORMAL;
        private String reporterValue = "";

        public enum ReporterType {
            NORMAL,
            MANUAL_EXECUTOR
        }

        public ReporterType getReporterType() {
            return reporterType;
        }

        public String getReporterValue() {
            return reporterValue;
        }

        public void setReporterType(ReporterType reporterType) {
            this.reporterType = reporterType;
        }

        public void setReporterValue(String reporterValue) {
            this.reporterValue = reporterValue;
        }
    }
}
