/*
 * Maps a PARAM_V2 row storing one named parameter value. It belongs to a scheduled issue, a
 * scheduled subtask or an SI subtask, each reference being a nullable foreign key. Owners read
 * their params through MainIssueInterface.getParams, which matches the key column for the owner's
 * type.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Representation of Param object in the database
 *
 * @see ScheduledIssueEntity
 */
@Preload({ParamEntity.PARAM_NAME_COLUMN, ParamEntity.PARAM_VALUE_COLUMN, ParamEntity.SCHEDULED_ISSUE_ID_COLUMN,
		ParamEntity.SI_SUBTASK_ID_COLUMN, ParamEntity.SCHEDULED_SUBTASK_ID_COLUMN})
@Table("PARAM_V2")
public interface ParamEntity extends Entity {

	String ID_COLUMN = "ID";
	String PARAM_NAME_COLUMN = "PARAM_NAME";
	String PARAM_VALUE_COLUMN = "PARAM_VALUE";
	String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";
	String SI_SUBTASK_ID_COLUMN = "SI_SUBTASK_ID";
	String SCHEDULED_SUBTASK_ID_COLUMN = "SCHEDULED_SUBTASK_ID";

	ScheduledIssueEntity getScheduledIssue();

	void setScheduledIssue(ScheduledIssueEntity scheduledIssue);

	ScheduledSubtaskEntity getScheduledSubtask();

	void setScheduledSubtask(ScheduledSubtaskEntity scheduledSubtask);

	SISubtaskEntity getSiSubtask();

	void setSiSubtask(SISubtaskEntity siSubtask);

	@NotNull
	String getParamName();

	void setParamName(String paramName);

	// Unlimited length, so large values fit. The name column below keeps the default length and is
	// required, while the value may be null.
	@StringLength(-1)
	String getParamValue();

	void setParamValue(String paramValue);

}
