/*
 * Wraps the Summary system field as a variable field, reading its text value from the field values
 * holder through the system field itself. The remaining behaviour comes from
 * AbstractVariableFieldWrapper, which also receives the InterpolationService and optional
 * ScheduledJob.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.fields.SummarySystemField;

import java.util.Map;

import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledJob;

public class SummaryFieldWrapper extends AbstractVariableFieldWrapper {

    private SummarySystemField summarySystemField;

    public SummaryFieldWrapper(SummarySystemField summarySystemField, InterpolationService interpolationService) {
        // Delegates with a null ScheduledJob.
        this(summarySystemField, interpolationService, null);
    }

    public SummaryFieldWrapper(SummarySystemField summarySystemField, InterpolationService interpolationService,
                               ScheduledJob scheduledJob) {
        super(summarySystemField, interpolationService, scheduledJob);
        this.summarySystemField = summarySystemField;
    }

    @Override
    public String getValueFromParams(Map<String, Object> fieldValuesHolder) {
        // Reads what the Summary field stored in the holder during populate.
        return summarySystemField.getValueFromParams(fieldValuesHolder);
    }
}
