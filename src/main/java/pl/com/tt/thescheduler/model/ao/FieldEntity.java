/*
 * Maps a FIELD_V2 row storing one field name together with its class name. The row is attached to
 * a scheduled issue, a scheduled subtask or an SI subtask through three nullable foreign keys.
 * Each owner type reaches its rows through MainIssueInterface.getFields, which ActiveObjects
 * resolves against the key column matching that owner's type. The ID and the five listed columns
 * are loaded eagerly.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of Field object in the database
 */
@Preload({FieldEntity.FIELD_NAME_COLUMN, FieldEntity.FIELD_CLASS_NAME_COLUMN, FieldEntity.SCHEDULED_ISSUE_ID_COLUMN,
		FieldEntity.SI_SUBTASK_ID_COLUMN, FieldEntity.SCHEDULED_SUBTASK_ID_COLUMN})
@Table("FIELD_V2")
public interface FieldEntity extends Entity {

	String FIELD_NAME_COLUMN = "FIELD_NAME";
	String FIELD_CLASS_NAME_COLUMN = "FIELD_CLASS_NAME";

	String ID_COLUMN = "ID";
	String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";
	String SI_SUBTASK_ID_COLUMN = "SI_SUBTASK_ID";
	String SCHEDULED_SUBTASK_ID_COLUMN = "SCHEDULED_SUBTASK_ID";

	// None of the three owner links is marked not null.
	ScheduledIssueEntity getScheduledIssue();
	void setScheduledIssue(ScheduledIssueEntity scheduledIssue);

	ScheduledSubtaskEntity getScheduledSubtask();
	void setScheduledSubtask(ScheduledSubtaskEntity scheduledSubtask);

	SISubtaskEntity getSiSubtask();
	// The setter name differs from getSiSubtask, so @Mutator binds it to the same SI_SUBTASK_ID
	// column the getter reads.
	@Mutator(SI_SUBTASK_ID_COLUMN)
	void setSiSubtaskEntity(SISubtaskEntity siSubtask);

	@NotNull
	String getFieldName();

	void setFieldName(String name);

	@NotNull
	String getFieldClassName();

	void setFieldClassName(String className);

}
