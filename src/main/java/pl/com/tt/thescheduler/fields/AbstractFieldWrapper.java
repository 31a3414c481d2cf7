/*
 * Adapts a Jira OrderableField to the FieldWrapper interface by passing each populate, validate,
 * update and HTML call straight to the wrapped field with the same arguments. A subclass overrides
 * only the steps whose behaviour it needs to change and inherits plain delegation for the rest.
 * Alongside the field, the wrapper keeps the ScheduledJob it serves so that subclasses can read
 * the job's stored parameters while rendering or updating an issue.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;

import webwork.action.Action;

public abstract class AbstractFieldWrapper implements FieldWrapper {

    /**
     * Target of every delegated call; no method checks it for null, so it must be set at
     * construction.
     */
    protected OrderableField orderableField;
    /**
     * Job this wrapper works for; may be null, as the shorter AssigneeFieldWrapper constructor
     * passes null.
     */
    protected ScheduledJob scheduledJob;

    public AbstractFieldWrapper(OrderableField orderableField, ScheduledJob scheduledJob) {
        this.orderableField = orderableField;
        this.scheduledJob = scheduledJob;
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        orderableField.populateDefaults(fieldValuesHolder, issue);
    }

    @Override
    public boolean hasParam(Map<String, String[]> params) {
        return orderableField.hasParam(params);
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        orderableField.populateFromParams(fieldValuesHolder, params);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        orderableField.populateFromIssue(fieldValuesHolder, issue);
    }

    @Override
    public void validateParams(OperationContext operationcontext, ErrorCollection errorcollection, I18nHelper i18nhelper, Issue issue, FieldScreenRenderLayoutItem fieldscreenrenderlayoutitem) {
        orderableField.validateParams(operationcontext, errorcollection, i18nhelper, issue, fieldscreenrenderlayoutitem);

    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder) {
        orderableField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);
    }

    /**
     * Overload used during a job run; here it forwards the same three arguments as the plain
     * updateIssue, so the execution data only has an effect in subclasses that override it.
     */
    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        orderableField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldlayoutitem, OperationContext operationcontext, Action action, Issue issue) {
        return orderableField.getCreateHtml(fieldlayoutitem, operationcontext, action, issue);
    }

    /**
     * Display parameters in the map reach the wrapped field unchanged.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldlayoutitem, OperationContext operationcontext, Action action, Issue issue, Map map) {
        return orderableField.getCreateHtml(fieldlayoutitem, operationcontext, action, issue, map);
    }
}
