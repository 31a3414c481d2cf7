/*
 * Wraps a multi-user custom field so that a scheduled job, when run manually, can either replace
 * the field's users with the performer from the execution data or add that performer to the users
 * already set. Each populate method first lets the wrapped custom field fill the field values
 * holder. It then stores a MultiUserFieldValue under the field id plus "-userFieldValue",
 * recording the chosen mode and a display string. getCreateHtml reads that entry to render a
 * Velocity template around the field's own create HTML. updateIssue reads it after the wrapped
 * field has written the issue, so a populate method must run before either of them.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.VelocityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

import webwork.action.Action;

public class MultiUserFieldWrapper extends DefaultFieldWrapper {

    /**
     * The replace and add suffixes name two checkbox request parameters; a checkbox counts as
     * checked only when its first value equals the matching MultiUserFieldType name.
     */
    private static final String MULTI_USER_CUSTOM_FIELD_REPLACE_CHECKBOX_PARAMS_SUFFIX = "-userFieldType";
    private static final String MULTI_USER_CUSTOM_FIELD_ADD_CHECKBOX_PARAMS_SUFFIX = "-addUserFieldType";
    private static final String MULTI_USER_FIELD_VALUE_SUFFIX = "-userFieldValue";
    /**
     * Display string used by populateDefaults, and by populateFromIssue when the issue has no
     * value.
     */
    private static final String EMPTY_VALUE_OF_MULTI_USER_FIELD_VALUE = "";

    private CustomField multiUserCustomField;
    private VelocityManager velocityManager;
    private String fieldId;
    /**
     * Holder key for this field's MultiUserFieldValue; for example, a field id "cf1" gives
     * "cf1-userFieldValue", so wrappers for different fields do not collide.
     */
    private String fieldIdWithUserFieldValueSuffix;

    public MultiUserFieldWrapper(CustomField multiUserCustomField, VelocityManager velocityManager) {
        // Wrapper without a scheduled job; null is handed on to the base class.
        this(multiUserCustomField, velocityManager, null);
    }

    public MultiUserFieldWrapper(CustomField multiUserCustomField, VelocityManager velocityManager, ScheduledJob scheduledJob) {
        super(multiUserCustomField, scheduledJob);
        this.multiUserCustomField = multiUserCustomField;
        this.velocityManager = velocityManager;
        this.fieldId = multiUserCustomField.getId();
        this.fieldIdWithUserFieldValueSuffix = fieldId + MULTI_USER_FIELD_VALUE_SUFFIX;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        // The wrapped field renders its own input with the AUI theme, and that HTML is embedded in
        // the wrapper template.
        String userCustomFieldHtml = multiUserCustomField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);

        // Null when no populate method has stored the entry for this holder; the HashMap still
        // accepts it and the template receives null.
        MultiUserFieldValue multiUserFieldValueObject = (MultiUserFieldValue) operationContext.getFieldValuesHolder()
                .get(fieldIdWithUserFieldValueSuffix);

        Map<String, Object> velocityContext = new HashMap<>();
        // The action is handed to the template as its i18n object.
        velocityContext.put("i18n", action);
        velocityContext.put("required", fieldLayoutItem.isRequired());
        velocityContext.put("name", fieldLayoutItem.getOrderableField().getName());
        velocityContext.put("fieldId", fieldId);
        velocityContext.put("multiUserCustomFieldHtml", userCustomFieldHtml);
        velocityContext.put("multiUserFieldValue", multiUserFieldValueObject);

        return velocityManager.getBody("/templates/fields/", "MultiUserFieldWrapper.vm", velocityContext);
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        // The caller's display parameters are ignored; rendering always uses the AUI parameters
        // built in the four-argument overload.
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue);
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        // The wrapped field stores its own parsed value first, and updateIssue later applies that
        // value to the issue.
        multiUserCustomField.populateFromParams(fieldValuesHolder, params);

        String fieldIdWithReplaceCheckboxSuffix = fieldId + MULTI_USER_CUSTOM_FIELD_REPLACE_CHECKBOX_PARAMS_SUFFIX;
        String fieldIdWithAddCheckboxSuffix = fieldId + MULTI_USER_CUSTOM_FIELD_ADD_CHECKBOX_PARAMS_SUFFIX;
        MultiUserFieldValue multiUserFieldValueObject = new MultiUserFieldValue();

        // Only the first submitted value is kept as the display string; with no parameter, the
        // object keeps its default empty string.
        if (params.containsKey(fieldId) && params.get(fieldId).length > 0) {
            multiUserFieldValueObject.setMultiUserFieldValue(params.get(fieldId)[0]);
        }
        multiUserFieldValueObject.setMultiUserFieldType(MultiUserFieldValue.MultiUserFieldType.NORMAL);

        // Presence of a checkbox parameter alone is not enough; its value must also match the enum
        // name.
        boolean isParamsContainingReplaceCheckboxFieldValue = params.containsKey(fieldIdWithReplaceCheckboxSuffix);
        boolean isParamsContainingAddCheckboxFieldValue = params.containsKey(fieldIdWithAddCheckboxSuffix);

        /**
         * If both checkboxes are checked, only one type is applied:
         * the replace checkbox ({@link MultiUserFieldValue.MultiUserFieldType#MANUAL_EXECUTOR}) takes precedence.
         */
        if (isParamsContainingReplaceCheckboxFieldValue &&
                wasCheckboxCheckedForManualExecutions(params.get(fieldIdWithReplaceCheckboxSuffix)[0])) {
            // Example: params holding "cf1-userFieldType"=["MANUAL_EXECUTOR"] and
            // "cf1-addUserFieldType"=["ADD_TO_LIST"] give MANUAL_EXECUTOR; only the add parameter
            // gives ADD_TO_LIST; neither leaves NORMAL.
            multiUserFieldValueObject.setMultiUserFieldType(MultiUserFieldValue.MultiUserFieldType.MANUAL_EXECUTOR);
        } else if (isParamsContainingAddCheckboxFieldValue
                && wasCheckboxCheckedForAddToList(params.get(fieldIdWithAddCheckboxSuffix)[0])) {
            multiUserFieldValueObject.setMultiUserFieldType(MultiUserFieldValue.MultiUserFieldType.ADD_TO_LIST);
        }

        // Replaces any entry stored earlier under the same key.
        fieldValuesHolder.put(fieldIdWithUserFieldValueSuffix, multiUserFieldValueObject);
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        multiUserCustomField.populateDefaults(fieldValuesHolder, issue);

        MultiUserFieldValue multiUserFieldValue = new MultiUserFieldValue();
        // A new job starts in NORMAL mode with neither checkbox behaviour.
        multiUserFieldValue.setMultiUserFieldType(MultiUserFieldValue.MultiUserFieldType.NORMAL);
        multiUserFieldValue.setMultiUserFieldValue(EMPTY_VALUE_OF_MULTI_USER_FIELD_VALUE);

        fieldValuesHolder.put(fieldIdWithUserFieldValueSuffix, multiUserFieldValue);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        multiUserCustomField.populateFromIssue(fieldValuesHolder, issue);

        // The field's value from the issue is shown in its toString() form; null is turned into the
        // empty string so the template never sees null.
        Object multiUserFieldRawValue = multiUserCustomField.getValueFromIssue(issue);
        String multiUserFieldValue = multiUserFieldRawValue == null ? null : multiUserFieldRawValue.toString();
        if (multiUserFieldValue == null) {
            multiUserFieldValue = EMPTY_VALUE_OF_MULTI_USER_FIELD_VALUE;
        }

        MultiUserFieldValue multiUserFieldValueObject = new MultiUserFieldValue();

        // The mode is always reset to NORMAL here, so a checkbox choice is not recovered from an
        // issue.
        multiUserFieldValueObject.setMultiUserFieldType(MultiUserFieldValue.MultiUserFieldType.NORMAL);
        multiUserFieldValueObject.setMultiUserFieldValue(multiUserFieldValue);

        fieldValuesHolder.put(fieldIdWithUserFieldValueSuffix, multiUserFieldValueObject);
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        // The wrapped field writes the holder's users first; the manual branches below then
        // overwrite or extend them. Reversing the order would let the holder value overwrite the
        // performer.
        multiUserCustomField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);

        // Expects a populate method to have stored the entry for this holder beforehand.
        MultiUserFieldValue multiUserFieldValueObject = (MultiUserFieldValue) fieldValuesHolder.get(fieldIdWithUserFieldValueSuffix);
        // Both branches also require a MANUAL execution type; for any other execution type, the
        // issue keeps the holder's users even when a checkbox was chosen.
        if (multiUserFieldValueObject.multiUserFieldType.equals(MultiUserFieldValue.MultiUserFieldType.MANUAL_EXECUTOR) &&
                executionData.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)) {

            ApplicationUser applicationUser = executionData.getPerformer();
            List<ApplicationUser> applicationUserList = new ArrayList<>();
            applicationUserList.add(applicationUser);

            // The whole user list becomes a single-element list containing the performer.
            mutableIssue.setCustomFieldValue(multiUserCustomField, applicationUserList);

            multiUserFieldValueObject.setMultiUserFieldValue(applicationUser.getName());
        } else if (multiUserFieldValueObject.multiUserFieldType.equals(MultiUserFieldValue.MultiUserFieldType.ADD_TO_LIST) &&
                executionData.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)) {

            // Reads the value that the wrapped field's updateIssue has just set, so the performer
            // is appended to the users taken from the holder.
            List<ApplicationUser> applicationUserList = (List<ApplicationUser>) mutableIssue.getCustomFieldValue(multiUserCustomField);
            // an empty field has no value yet
            if (applicationUserList == null) {
                applicationUserList = new ArrayList<>();
            }

            // Example: holder users [a, b] with performer b stay [a, b]; with performer c they
            // become [a, b, c]. The check uses ApplicationUser equality.
            if (!applicationUserList.contains(executionData.getPerformer())) {
                applicationUserList.add(executionData.getPerformer());
            }

            mutableIssue.setCustomFieldValue(multiUserCustomField, applicationUserList);

            // The display string becomes the list's toString form.
            multiUserFieldValueObject.setMultiUserFieldValue(applicationUserList.toString());
        }
    }

    /**
     * @param checkboxValue value sent by the checkbox
     * @return true if the checkbox to replace the value of this field with manual executor is checked
     */
    private boolean wasCheckboxCheckedForManualExecutions(String checkboxValue) {
        String manualExecutorStringValue = MultiUserFieldValue.MultiUserFieldType.MANUAL_EXECUTOR.toString();
        // Case-sensitive comparison with the enum name "MANUAL_EXECUTOR".
        return checkboxValue.equals(manualExecutorStringValue);
    }

    /**
     * @param checkboxValue value sent by the checkbox
     * @return true if the checkbox to add manual executor to the list of this field is checked
     */
    private boolean wasCheckboxCheckedForAddToList(String checkboxValue) {
        String addToListStringValue = MultiUserFieldValue.MultiUserFieldType.ADD_TO_LIST.toString();
        // Case-sensitive comparison with the enum name "ADD_TO_LIST".
        return checkboxValue.equals(addToListStringValue);
    }

    /**
     * Helper class used to obtain multi user custom field value and information if performer has been set to manual executor
     */
    public static class MultiUserFieldValue {
        /**
         * These defaults make a fresh object NORMAL with an empty string before any setter is
         * called.
         */
        private MultiUserFieldType multiUserFieldType = MultiUserFieldType.NORMAL;
        private String multiUserFieldValue = EMPTY_VALUE_OF_MULTI_USER_FIELD_VALUE;

        public enum MultiUserFieldType {
            /**
             * NORMAL leaves the wrapped field's value untouched; the other two modes act only
             * during manual executions.
             */
            NORMAL,
            MANUAL_EXECUTOR,
            ADD_TO_LIST
        }

        public MultiUserFieldType getMultiUserFieldType() {
            return multiUserFieldType;
        }

        public String getMultiUserFieldValue() {
            return multiUserFieldValue;
        }

        public void setMultiUserFieldType(MultiUserFieldType multiUserFieldType) {
            this.multiUserFieldType = multiUserFieldType;
        }

        public void setMultiUserFieldValue(String multiUserFieldValue) {
            this.multiUserFieldValue = multiUserFieldValue;
        }
    }
}
