/*
 * Wraps a user custom field so that a form can either hold a fixed user name or ask for the person
 * who runs the job by hand. Each populate method fills the native field's holder entries, then
 * stores a UserFieldValue under the field id plus "-userFieldValue". getCreateHtml and updateIssue
 * read that entry back. In updateIssue the native field writes its value first; the
 * manual-executor choice then overrides it, but only for manual executions.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.VelocityManager;

import java.util.HashMap;
import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

import webwork.action.Action;

public class UserFieldWrapper extends DefaultFieldWrapper {

    /**
     * Request parameter carrying the type choice; only the exact text "MANUAL_EXECUTOR" selects
     * that type.
     */
    private static final String USER_CUSTOM_FIELD_CHECKBOX_PARAMS_SUFFIX = "-userFieldType";
    /**
     * Suffix of the holder key for the wrapper's own value, so it cannot clash with the native
     * field's entries.
     */
    private static final String USER_FIELD_VALUE_SUFFIX = "-userFieldValue";

    private CustomField userCustomField;
    private VelocityManager velocityManager;

    private String fieldId;

    public UserFieldWrapper(CustomField userCustomField, VelocityManager velocityManager) {
        // Delegates with a null ScheduledJob.
        this(userCustomField, velocityManager, null);
    }

    public UserFieldWrapper(CustomField userCustomField, VelocityManager velocityManager,
                            ScheduledJob scheduledJob) {
        super(userCustomField, scheduledJob);
        this.userCustomField = userCustomField;
        this.velocityManager = velocityManager;
        this.fieldId = userCustomField.getId();
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        Map<String, Object> displayParameters = new HashMap<String, Object>();
        displayParameters.put("theme", "aui");

        // The native field renders with the "aui" theme; its HTML is embedded in the wrapper's
        // template together with the stored UserFieldValue.
        String userCustomFieldHtml = userCustomField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);

        UserFieldValue userFieldValueObject = (UserFieldValue)operationContext.getFieldValuesHolder().get(fieldId + USER_FIELD_VALUE_SUFFIX);

        Map<String, Object> velocityContext = new HashMap<String, Object>();
        // The action is exposed under "i18n" for the template's text lookups.
        velocityContext.put("i18n", action);
        velocityContext.put("required", fieldLayoutItem.isRequired());
        velocityContext.put("name", fieldLayoutItem.getOrderableField().getName());
        velocityContext.put("fieldId", fieldId);
        velocityContext.put("userCustomFieldHtml", userCustomFieldHtml);
        velocityContext.put("userFieldValue", userFieldValueObject);

        return velocityManager.getBody("/templates/fields/", "UserFieldWrapper.vm", velocityContext);
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue);
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        userCustomField.populateFromParams(fieldValuesHolder, params);

        UserFieldValue userFieldValueObject = new UserFieldValue();

        // Only the first value of the field's parameter is kept as the user value; without it the
        // value stays "".
        if (params.containsKey(fieldId) && params.get(fieldId).length > 0) {
            userFieldValueObject.setUserFieldValue(params.get(fieldId)[0]);
        }

        // The type starts as NORMAL and switches only when the checkbox parameter's first value
        // equals "MANUAL_EXECUTOR".
        userFieldValueObject.setUserFieldType(UserFieldValue.UserFieldType.NORMAL);
        if (params.containsKey(fieldId + USER_CUSTOM_FIELD_CHECKBOX_PARAMS_SUFFIX) && params.get(fieldId + USER_CUSTOM_FIELD_CHECKBOX_PARAMS_SUFFIX)[0].compareTo("MANUAL_EXECUTOR") == 0) {
            userFieldValueObject.setUserFieldType(UserFieldValue.UserFieldType.MANUAL_EXECUTOR);
        }

        fieldValuesHolder.put(fieldId + USER_FIELD_VALUE_SUFFIX, userFieldValueObject);
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        // Default seeds NORMAL with an empty name, so getCreateHtml and updateIssue find a value.
        userCustomField.populateDefaults(fieldValuesHolder, issue);

        UserFieldValue userFieldValueObject = new UserFieldValue();
        userFieldValueObject.setUserFieldType(UserFieldValue.UserFieldType.NORMAL);
        userFieldValueObject.setUserFieldValue("");

        fieldValuesHolder.put(fieldId + USER_FIELD_VALUE_SUFFIX, userFieldValueObject);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        userCustomField.populateFromIssue(fieldValuesHolder, issue);

        // A user value is turned into its name, and null is turned into "" so the template always
        // gets a string.
        Object issueValue = userCustomField.getValueFromIssue(issue);
        // For example, a user value gives that user's name, any other object gives its toString
        // text, and a missing value becomes "".
        String userFieldValue = issueValue instanceof ApplicationUser
                ? ((ApplicationUser) issueValue).getName()
                : (issueValue == null ? null : issueValue.toString());

        if (userFieldValue == null) {
            userFieldValue = "";
        }

        UserFieldValue userFieldValueObject = new UserFieldValue();
        userFieldValueObject.setUserFieldType(UserFieldValue.UserFieldType.NORMAL);
        userFieldValueObject.setUserFieldValue(userFieldValue);

        fieldValuesHolder.put(fieldId + USER_FIELD_VALUE_SUFFIX, userFieldValueObject);
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        // The native field always writes the value it parsed from the holder. The block below then
        // replaces it when the executor choice applies.
        userCustomField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);

        UserFieldValue userFieldValueObject = (UserFieldValue) fieldValuesHolder.get(fieldId + USER_FIELD_VALUE_SUFFIX);

        // Both conditions are needed: scheduled runs keep the fixed user even when MANUAL_EXECUTOR
        // is chosen.
        if(userFieldValueObject.userFieldType.equals(UserFieldValue.UserFieldType.MANUAL_EXECUTOR) && executionData.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)){
            ApplicationUser applicationUser = executionData.getPerformer();
            mutableIssue.setCustomFieldValue(userCustomField, applicationUser);
            // The holder entry is also updated, so later readers of the holder see the performer's
            // name rather than the stored one.
            userFieldValueObject.setUserFieldValue(applicationUser.getName());
        }
    }

    /**
     * Holder entry for this field; the initializers keep NORMAL and "" even if a setter is never
     * called.
     */
    public static class UserFieldValue {

        private UserFieldType userFieldType = UserFieldType.NORMAL;
        private String userFieldValue = "";

        public UserFieldType getUserFieldType() {
            return userFieldType;
        }

        public String getUserFieldValue() {
            return userFieldValue;
        }

        public void setUserFieldType(UserFieldType userFieldType) {
            this.userFieldType = userFieldType;
        }

        public void setUserFieldValue(String userFieldValue) {
            this.userFieldValue = userFieldValue;
        }

        public enum UserFieldType {
            NORMAL, MANUAL_EXECUTOR
        }
    }
}
