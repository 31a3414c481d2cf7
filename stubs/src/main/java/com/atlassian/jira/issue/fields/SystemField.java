/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.Map;

import webwork.action.Action;

/**
 * Shared working body of the stand-in's system fields: the field values holder keeps one value
 * under the field's id, taken from the request parameter of the same name.
 * Subclasses say how the value is read from and written to an issue.
 */
public abstract class SystemField implements OrderableField {
    private final String id;
    private final String name;

    protected SystemField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The issue's value in holder form. */
    protected abstract Object valueFromIssue(Issue issue);

    /** Writes a holder value (may be null) to the issue. */
    protected abstract void applyToIssue(MutableIssue issue, Object value);

    /** Holder form of a request parameter. */
    protected Object parseParam(String param) {
        return param;
    }

    /** An error message for a non-blank holder value, or null when it is valid. */
    protected String checkValue(Object value, Issue issue) {
        return null;
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        fieldValuesHolder.put(id, null);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        fieldValuesHolder.put(id, issue == null ? null : valueFromIssue(issue));
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        String[] values = params == null ? null : params.get(id);
        fieldValuesHolder.put(id, values == null || values.length == 0 || values[0] == null ? null : parseParam(values[0]));
    }

    @Override
    public boolean hasParam(Map<String, String[]> params) {
        return params != null && params.containsKey(id);
    }

    @Override
    public Object getValueFromParams(Map<String, Object> fieldValuesHolder) {
        return fieldValuesHolder.get(id);
    }

    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
                               Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        Object value = operationContext.getFieldValuesHolder().get(id);
        if (isBlank(value)) {
            if (fieldScreenRenderLayoutItem != null && fieldScreenRenderLayoutItem.isRequired()) {
                errorCollection.addError(id, name + " is required.");
            }
            return;
        }
        String error = checkValue(value, issue);
        if (error != null) {
            errorCollection.addError(id, error);
        }
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValuesHolder) {
        if (fieldValuesHolder.containsKey(id)) {
            Object value = fieldValuesHolder.get(id);
            applyToIssue(issue, isBlank(value) ? null : value);
        }
    }

    @Override
    public boolean hasValue(Issue issue) {
        return !isBlank(valueFromIssue(issue));
    }

    @Override
    public Object getDefaultValue(Issue issue) {
        return null;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue, Collections.emptyMap());
    }

    /**
     * Builds a bare text input and ignores the action and display parameters, unlike the host,
     * whose fields render their own Velocity edit templates.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue,
                                Map displayParameters) {
        Object value = operationContext == null ? null : operationContext.getFieldValuesHolder().get(id);
        boolean required = fieldLayoutItem != null && fieldLayoutItem.isRequired();
        return "<div class=\"field-group\"><label for=\"" + id + "\">" + escape(name) + (required ? " *" : "")
                + "</label><input class=\"text\" type=\"text\" id=\"" + id + "\" name=\"" + id + "\" value=\""
                + escape(value == null ? "" : value.toString()) + "\"></div>";
    }

    protected static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    protected static String asString(Object value) {
        return value == null ? null : value.toString().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return id;
    }
}
