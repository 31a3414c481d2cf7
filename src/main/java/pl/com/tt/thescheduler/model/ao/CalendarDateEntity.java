/*
 * Maps a CALENDAR_DATE row: one dated entry with a required description, owned by a calendar
 * through the CALENDAR_ID foreign key.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("CALENDAR_DATE")
public interface CalendarDateEntity extends Entity {

	String ID_COLUMN = "ID";
	String DESCRIPTION_COLUMN = "DESCRIPTION";
	String CALENDAR_ID_COLUMN = "CALENDAR_ID";
	String DATE_COLUMN = "DATE";

	@NotNull
	String getDescription();

	void setDescription(String description);

	@NotNull
	CalendarEntity getCalendar();

	void setCalendar(CalendarEntity calendar);

	/**
	 * The date is kept as a string, so database ordering or comparison on it is textual unless
	 * callers parse it.
	 */
	@NotNull
	String getDate();

	void setDate(String date);

}
