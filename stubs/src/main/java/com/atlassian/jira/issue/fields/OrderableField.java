/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import webwork.action.Action;

/**
 * A field that can be put on a screen. Its form values live in a field values holder (field id
 * to value), filled from defaults, an issue or request parameters, then validated and applied.
 */
public interface OrderableField extends Field {
    void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue);

    void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue);

    void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params);

    boolean hasParam(Map<String, String[]> params);

    Object getValueFromParams(Map<String, Object> fieldValuesHolder);

    void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
                        Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem);

    void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValuesHolder);

    boolean hasValue(Issue issue);

    Object getDefaultValue(Issue issue);

    String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue);

    String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue,
                         Map displayParameters);
}
