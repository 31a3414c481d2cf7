/*
 * Maps rows of SCHEDULED_ISSUE to an old-format scheduled job: its name, target project and issue
 * type, creation options, audit fields and firing counters. The child tables TRIGGER, FIELD,
 * PARAM_V1 and FIRE_HISTORY_ENTRY and the single SHARE_SI row each hold a SCHEDULED_ISSUE_ID
 * pointing here. The relation getters at the end read them back by that key and have no setters,
 * so links are made by setting the issue on the child. @Preload fetches every listed column with
 * the row.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A scheduled job.
 */
@Preload({"NAME", "DESCRIPTION", "PROJECT_ID", "ISSUE_TYPE_ID", "ISSUE_LINK_TYPE_ID", "DISABLED",
        "INCREASE_PRIORITY", "CREATED_BY", "CREATED_AT", "MODIFIED_BY", "MODIFIED_AT",
        "PREV_FIRE_TIME", "FIRE_COUNT", "LAST_REAL_ISSUE_ID", "HISTORY_CREATED_ISSUE_IDS",
        "CREATE_WHEN_RESOLUTION", "CREATE_WHEN_MAX_VALUE", "CREATE_LINKED", "CREATE_AS_SUBTASK",
        "PARENT_ISSUE_ID"})
@Table("SCHEDULED_ISSUE")
public interface ScheduledIssueV1Entity extends Entity
{
    // Every column but ID is also named in @Preload above, so a column added here but not there is
    // left out of the eager load.
    String ID_COLUMN = "ID";
    String NAME_COLUMN = "NAME";
    String DESCRIPTION_COLUMN = "DESCRIPTION";
    String PROJECT_ID_COLUMN = "PROJECT_ID";
    String ISSUE_TYPE_ID_COLUMN = "ISSUE_TYPE_ID";
    String ISSUE_LINK_TYPE_ID_COLUMN = "ISSUE_LINK_TYPE_ID";
    String DISABLED_COLUMN = "DISABLED";
    String INCREASE_PRIORITY_COLUMN = "INCREASE_PRIORITY";
    String CREATE_WHEN_RESOLUTION_COLUMN = "CREATE_WHEN_RESOLUTION";
    String CREATE_WHEN_MAX_VALUE_COLUMN = "CREATE_WHEN_MAX_VALUE";
    String CREATE_LINKED_COLUMN = "CREATE_LINKED";
    String CREATE_AS_SUBTASK_COLUMN = "CREATE_AS_SUBTASK";
    String PARENT_ISSUE_ID_COLUMN = "PARENT_ISSUE_ID";
    String CREATED_BY_COLUMN = "CREATED_BY";
    String CREATED_AT_COLUMN = "CREATED_AT";
    String MODIFIED_BY_COLUMN = "MODIFIED_BY";
    String MODIFIED_AT_COLUMN = "MODIFIED_AT";
    String PREV_FIRE_TIME_COLUMN = "PREV_FIRE_TIME";
    String FIRE_COUNT_COLUMN = "FIRE_COUNT";
    String LAST_REAL_ISSUE_ID_COLUMN = "LAST_REAL_ISSUE_ID";
    String HISTORY_CREATED_ISSUE_IDS_COLUMN = "HISTORY_CREATED_ISSUE_IDS";

    @NotNull
    String getName();

    void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String description);

    @NotNull
    Long getProjectId();

    void setProjectId(Long projectId);

    @NotNull
    Long getIssueTypeId();

    void setIssueTypeId(Long issueTypeId);

    Long getIssueLinkTypeId();

    void setIssueLinkTypeId(Long issueLinkTypeId);

    // This has no @NotNull and no default, and neither does isIncreasePriority, so both can return
    // null. Unboxing that null into a boolean throws NullPointerException.
    Boolean isDisabled();

    void setDisabled(Boolean disabled);

    Boolean isIncreasePriority();

    void setIncreasePriority(Boolean increasePriority);

    // The defaults here and below apply to rows created without the value: resolution true, max
    // value false, linked 0, subtask false and fire count 0.
    @Default("true")
    Boolean isCreateWhenResolution();

    void setCreateWhenResolution(Boolean createWhenResolution);

    @Default("false")
    Boolean isCreateWhenMaxValue();

    void setCreateWhenMaxValue(Boolean createWhenMaxValue);

    @Default("0")
    Integer getCreateLinked();

    void setCreateLinked(Integer createLinked);

    @Default("false")
    Boolean isCreateAsSubtask();

    void setCreateAsSubtask(Boolean createAsSubtask);

    Long getParentIssueId();

    void setParentIssueId(Long parentIssueId);

    String getCreatedBy();

    void setCreatedBy(String createdBy);

    Timestamp getCreatedAt();

    void setCreatedAt(Timestamp createdAt);

    String getModifiedBy();

    void setModifiedBy(String updatedBy);

    Timestamp getModifiedAt();

    void setModifiedAt(Timestamp updatedAt);

    Timestamp getPrevFireTime();

    void setPrevFireTime(Timestamp prevFireTime);

    @Default("0")
    Integer getFireCount();

    void setFireCount(Integer fireCount);

    Long getLastRealIssueId();

    void setLastRealIssueId(Long lastRealIssueId);

    @StringLength(StringLength.UNLIMITED)
    String getHistoryCreatedIssueIds();

    void setHistoryCreatedIssueIds(String historyCreatedIssueIds);

    // Lists the TRIGGER rows whose SCHEDULED_ISSUE_ID equals this row's ID.
    @OneToMany
    TriggerV1Entity[] getTriggers();

    @OneToMany
    FieldV1Entity[] getFields();

    @OneToOne
    ScheduledIssueShareV1Entity getScheduledIssueShared();

    // Reads PARAM_V1 through ParamV1Entity, so rows in the older PARAM table, mapped by
    // OldParamEntity, are not returned here.
    @OneToMany
    ParamV1Entity[] getParams();

    @OneToMany
    FireHistoryEntryV1Entity[] getFireHistoryEntries();
}
