/*
 * Maps a SCHEDULED_JOB row holding a name, description, project, optional calendar, audit fields
 * and firing counters. The issue, subtask, sharing settings, triggers and SI subtasks live in
 * other tables that point back to this ID. The @OneToOne and @OneToMany getters query those tables
 * rather than reading stored columns. @Preload with no list loads every column.
 */
package pl.com.tt.thescheduler.model.ao;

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
 * Representation of a scheduled job in the database
 */
@Preload()
@Table("SCHEDULED_JOB")
public interface ScheduledJobEntity extends Entity {

	String ID_COLUMN = "ID";
	String NAME_COLUMN = "NAME";
	String DESCRIPTION_COLUMN = "DESCRIPTION";
	String PROJECT_ID_COLUMN = "PROJECT_ID";
	String DISABLED_COLUMN = "DISABLED";
	String CALENDAR_ID_COLUMN = "CALENDAR_ID";
	String CREATED_BY_COLUMN = "CREATED_BY";
	String CREATED_AT_COLUMN = "CREATED_AT";
	String MODIFIED_BY_COLUMN = "MODIFIED_BY";
	String MODIFIED_AT_COLUMN = "MODIFIED_AT";
	String PREV_FIRE_TIME_COLUMN = "PREV_FIRE_TIME";
	String FIRE_COUNT_COLUMN = "FIRE_COUNT";
	String RECENT_MANUAL_EXECUTION_COLUMN = "RECENT_MANUAL_EXECUTION";

	@NotNull
	String getName();

	void setName(String name);

	@StringLength(-1)
	String getDescription();

	void setDescription(String description);

	@NotNull
	Long getProjectId();

	void setProjectId(Long projectId);

	/**
	 * Nullable with no default, so unboxing a stored null throws a NullPointerException.
	 */
	Boolean isDisabled();

	void setDisabled(Boolean disabled);

	/**
	 * Optional link stored in CALENDAR_ID.
	 */
	CalendarEntity getCalendar();

	void setCalendar(CalendarEntity calendarEntity);

	String getCreatedBy();

	void setCreatedBy(String createdBy);

	Timestamp getCreatedAt();

	void setCreatedAt(Timestamp createdAt);

	String getModifiedBy();

	void setModifiedBy(String modifiedBy);

	Timestamp getModifiedAt();

	void setModifiedAt(Timestamp modifiedAt);

	Timestamp getPrevFireTime();

	void setPrevFireTime(Timestamp prevFireTime);

	/**
	 * New rows start at 0 unless a count is given.
	 */
	@Default("0")
	Integer getFireCount();

	void setFireCount(Integer fireCount);

	@OneToOne
	ScheduledIssueEntity getScheduledIssueEntity();

    @OneToOne
    ScheduledSubtaskEntity getScheduledSubtask();

	@OneToOne
	ScheduledJobShareEntity getScheduledIssueShared();

	@OneToMany
	TriggerEntity[] getTriggers();

	/**
	 * Resolved through SISubtaskEntity.getParent, that is, the rows whose PARENT_ID equals this
	 * job's ID.
	 */
	@OneToMany
    SISubtaskEntity[] getSubtasks();

	/**
	 * Defaults to false for new rows.
	 */
	@Default("false")
	Boolean isRecentManualExecution();

	void setRecentManualExecution(Boolean recentManualExecution);

}
