/*
 * A concrete field wrapper that adds nothing to AbstractFieldWrapper. Its one-argument constructor
 * passes a null scheduled job.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.fields.OrderableField;

import pl.com.tt.thescheduler.model.ScheduledJob;

public class DefaultFieldWrapper extends AbstractFieldWrapper {

    public DefaultFieldWrapper(OrderableField orderableField) {
        this(orderableField, null);
    }

    public DefaultFieldWrapper(OrderableField orderableField, ScheduledJob scheduledJob) {
        super(orderableField, scheduledJob);
    }

}
