/*
 * Maps rows of PARAM_V1 to a required parameter name and an optional value tied to an old-format
 * scheduled issue through SCHEDULED_ISSUE_ID. ScheduledIssueV1Entity.getParams lists these rows.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload({"PARAM_NAME", "PARAM_VALUE", "SCHEDULED_ISSUE_ID"})
@Table("PARAM_V1")
public interface ParamV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String PARAM_NAME_COLUMN = "PARAM_NAME";
    String PARAM_VALUE_COLUMN = "PARAM_VALUE";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";

    @NotNull
    String getParamName();

    void setParamName(String paramName);

    // UNLIMITED lifts the default length cap that OldParamEntity's value column keeps.
    @StringLength(StringLength.UNLIMITED)
    String getParamValue();

    void setParamValue(String paramValue);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssueV1Entity);
}
