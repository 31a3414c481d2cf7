/*
 * Adds a variable check on top of a wrapped field's own validation. Once the field's checks pass,
 * the raw value is handed to the InterpolationService, and any variables it reports as invalid
 * become a translated error stored under the field's id. Each subclass supplies how that value is
 * read from the field values holder.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledJob;

public abstract class AbstractVariableFieldWrapper extends AbstractFieldWrapper {

    private InterpolationService interpolationService;

    public AbstractVariableFieldWrapper(OrderableField orderableField, InterpolationService interpolationService, ScheduledJob scheduledJob) {
        super(orderableField, scheduledJob);
        this.interpolationService = interpolationService;
    }

    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18nHelper, Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        super.validateParams(operationContext, errorCollection, i18nHelper, issue, fieldScreenRenderLayoutItem);

        // Skips the variable check when base validation already recorded an error for this field
        // id, so the earlier message is never overwritten.
        if (!errorCollection.getErrors().containsKey(orderableField.getId())) {
            Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
            String value = getValueFromParams(fieldValuesHolder);
            Set<String> invalidVariables = interpolationService.getInvalidVariables(value);

            if (!invalidVariables.isEmpty()) {
                // Joins names with a comma and space, e.g. a set holding foo and bar gives "foo,
                // bar", which becomes the argument of the invalid-variables message.
                String invalidVariablesString = invalidVariables.stream().collect(Collectors.joining(", "));
                errorCollection.getErrors().put(orderableField.getId(), i18nHelper.getText("pl.com.tt.thescheduler.errors.invalid-variables", invalidVariablesString));
            }
        }
    }

    /**
     * Reads the text to check from the values holder filled by the populate methods.
     */
    abstract String getValueFromParams(Map<String, Object> fieldValuesHolder);
}
