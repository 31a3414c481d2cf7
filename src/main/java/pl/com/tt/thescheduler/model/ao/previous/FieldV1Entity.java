/*
 * Maps rows of FIELD to a required field name and class name, attached to an old-format scheduled
 * issue through the SCHEDULED_ISSUE_ID column. ScheduledIssueV1Entity.getFields collects the rows
 * whose key points at that issue, and @Preload fetches the three listed columns with each row.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload({"FIELD_NAME", "FIELD_CLASS_NAME", "SCHEDULED_ISSUE_ID"})
@Table("FIELD")
public interface FieldV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String FIELD_NAME_COLUMN = "FIELD_NAME";
    String FIELD_CLASS_NAME_COLUMN = "FIELD_CLASS_NAME";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";

    @NotNull
    String getFieldName();

    void setFieldName(String fieldName);

    @NotNull
    String getFieldClassName();

    void setFieldClassName(String fieldClassName);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssueV1Entity);
}
