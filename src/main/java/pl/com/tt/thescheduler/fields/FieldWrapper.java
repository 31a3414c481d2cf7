/*
 * Declares the steps a scheduler screen uses to drive one issue field. A values holder is filled
 * from defaults, from an issue or from request parameters, then validated, applied to an issue and
 * rendered as input. The shown implementation keeps its state only in the holder passed between
 * these calls.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;

import webwork.action.Action;

public interface FieldWrapper {

    void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue);

    void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue);

    void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params);

    void validateParams(OperationContext operationContext, ErrorCollection errorCollection,
                        I18nHelper i18nHelper, Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem);

    /**
     * Lets callers check whether a request carries this field before calling populateFromParams.
     */
    boolean hasParam(Map<String, String[]> params);

    void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue,
                     Map<String, Object> fieldValuesHolder);

    /**
     * This variant lets a value depend on the job run, such as a due date computed from the run's
     * execution timestamp.
     */
    void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue,
                     Map<String, Object> fieldValuesHolder, ExecutionData executionData);

    String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue);

    String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext,
                         Action action, Issue issue, Map displayParameters);
}
