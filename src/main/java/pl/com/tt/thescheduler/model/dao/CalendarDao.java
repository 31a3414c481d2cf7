package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;

/**
 * Represents a DAO interface for managing users calendars in AO environment
 */
@Transactional
public interface CalendarDao
{
    /**
     * Creates a CalendarEntity and its CalendarDayEntities with given data
     *
     * @param calendar with all information
     * @return CalendarEntity with all CalendarDayEntities created in database
     */
    CalendarEntity create(Calendar calendar);

    /**
     * Reads and returns a CalendarEntity with all its CalendarDayEntities
     *
     * @param calendarId of CalendarEntity object
     * @return CalendarEntity with all its CalendarDayEntities
     */
    CalendarEntity read(Integer calendarId);

    /**
     * Reads a project calendar: CalendarEntity with all its CalendarDayEntities
     *
     * @param calendarId      ID of  CalendarEntity object
     * @param calendarOwnerId ID of Project
     * @return CalendarEntity with all its CalendarDayEntities
     */
    CalendarEntity readProjectCalendar(Integer calendarId, Long calendarOwnerId);

    /**
     * Reads a global calendar: CalendarEntity with all its CalendarDayEntities
     *
     * @param calendarId ID of CalendarEntity object
     * @return CalendarEntity with all its CalendarDayEntities
     */
    CalendarEntity readGlobalCalendar(Integer calendarId);

    /**
     * Reads list of global CalendarEntities with its CalendarDayEntities to show
     *
     * @return List of CalendarEntities with its CalendarDayEntities to show
     */
    List<CalendarEntity> readGlobalCalendars();

    /**
     * Reads list of global CalendarEntities with its CalendarDayEntities to show
     *
     * @param calendarName - name of calendar used as filtering parameter
     * @return List of CalendarEntities with its CalendarDayEntities to show
     */
    List<CalendarEntity> readGlobalCalendarsWithName(String calendarName);

    /**
     * Reads list of project CalendarEntities with its CalendarDayEntities to show
     *
     * @param projectId ID of Project that owns the calendars
     * @return List of CalendarEntities with its CalendarDayEntities to show
     */
    List<CalendarEntity> readProjectCalendars(Long projectId);

    /**
     * Reads list of project CalendarEntities with its CalendarDayEntities to show
     *
     * @param projectId    ID of Project that owns the calendars
     * @param calendarName name of calendar used as filtering parameter
     * @return List of CalendarEntities with its CalendarDayEntities to show
     */
    List<CalendarEntity> readProjectCalendarsWithName(String calendarName, Long projectId);

    /**
     * Edits a CalendarEntity and its CalendarDayEntities with given data
     *
     * @param calendar with all information
     */
    void edit(Calendar calendar);

    /**
     * Deletes a CalendarEntity with all of its CalendarDayEntities
     *
     * @param calendar id to delete
     */
    void delete(Integer calendar);

    /**
     * Deletes a CalendarEntity with all of its CalendarDayEntities
     *
     * @param calendar CalendarEntity object to delete
     */
    void delete(CalendarEntity calendar);
}
