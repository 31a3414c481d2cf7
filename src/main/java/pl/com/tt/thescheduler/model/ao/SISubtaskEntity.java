package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of issue created by another, already created issue in the database
 */
@Preload({SISubtaskEntity.ISSUE_TYPE_ID_COLUMN, SISubtaskEntity.PARENT_ID_COLUMN})
@Table("SI_SUBTASK")
public interface SISubtaskEntity extends MainIssueInterface {

    String PARENT_ID_COLUMN = "PARENT_ID";
    String SEQUENCE_COLUMN = "SEQUENCE";

    @NotNull
    ScheduledJobEntity getParent();
    void setParent(ScheduledJobEntity scheduledJob);

    // Nullable order value within the parent's subtasks; no uniqueness is enforced here.
    Integer getSequence();
    void setSequence(Integer sequence);

}
