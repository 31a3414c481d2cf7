/*
 * Maps rows of PARAM to a required name and an optional value belonging to an old-format scheduled
 * issue via SCHEDULED_ISSUE_ID. It matches ParamV1Entity except for the table name and the value's
 * default length. ScheduledIssueV1Entity.getParams returns only ParamV1Entity rows, so these rows
 * aren't reached through it.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload({"PARAM_NAME", "PARAM_VALUE", "SCHEDULED_ISSUE_ID"})
@Table("PARAM")
public interface OldParamEntity extends Entity
{
    String ID_COLUMN = "ID";
    String PARAM_NAME_COLUMN = "PARAM_NAME";
    String PARAM_VALUE_COLUMN = "PARAM_VALUE";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";

    @NotNull
    String getParamName();

    void setParamName(String paramName);

    String getParamValue();

    void setParamValue(String paramValue);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssueV1Entity);
}
