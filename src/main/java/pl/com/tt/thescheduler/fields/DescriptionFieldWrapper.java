/*
 * Wraps the description system field in a variable-field wrapper built with an interpolation
 * service. It keeps a typed reference so that value lookup can be delegated to the field itself.
 * The two-argument constructor passes a null scheduled job.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.fields.DescriptionSystemField;

import java.util.Map;

import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledJob;

public class DescriptionFieldWrapper extends AbstractVariableFieldWrapper {

    private DescriptionSystemField descriptionSystemField;

    public DescriptionFieldWrapper(DescriptionSystemField descriptionSystemField,
                                   InterpolationService interpolationService) {
        this(descriptionSystemField, interpolationService, null);
    }

    public DescriptionFieldWrapper(DescriptionSystemField descriptionSystemField,
                                   InterpolationService interpolationService,
                                   ScheduledJob scheduledJob) {
        super(descriptionSystemField, interpolationService, scheduledJob);
        this.descriptionSystemField = descriptionSystemField;
    }

    @Override
    public String getValueFromParams(Map<String, Object> fieldValuesHolder) {
        // Delegates reading the description from the values holder to the description system
        // field.
        return descriptionSystemField.getValueFromParams(fieldValuesHolder);
    }

}
