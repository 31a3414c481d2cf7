/*
 * Maps a CALENDAR row holding a name, a scope type and an optional project ID. Its dates are
 * loaded from the CALENDAR_DATE rows whose CALENDAR_ID matches this ID.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of Calendar object in the database
 */
@Preload
@Table("CALENDAR")
public interface CalendarEntity extends Entity {

	String ID_COLUMN = "ID";
	String NAME_COLUMN = "NAME";
	String CALENDAR_TYPE_COLUMN = "CALENDAR_TYPE";
	String PROJECT_ID_COLUMN = "PROJECT_ID";

	enum CalendarType {
		PROJECT, GLOBAL
	}

	@NotNull
	String getName();

	void setName(String name);

	@NotNull
	CalendarType getCalendarType();

	void setCalendarType(CalendarType calendarType);

	/**
	 * Nullable, unlike the name and type columns.
	 */
	Long getProjectId();

	void setProjectId(Long projectId);

	/**
	 * Read-only query. A date joins this calendar through CalendarDateEntity.setCalendar.
	 */
	@OneToMany
	CalendarDateEntity[] getCalendarDates();

}
