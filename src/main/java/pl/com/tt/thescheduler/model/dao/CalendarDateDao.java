/*
 * Declares the operations on calendar dates, each tied to a calendar by id, with @Transactional so
 * ActiveObjects runs each call in a transaction. Dates are passed as model objects on write but as
 * strings on read, in the pattern returned by getCalendarDateFormat.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.ao.CalendarDateEntity;

@Transactional
public interface CalendarDateDao {

    CalendarDateEntity create(CalendarDate calendarDate, Integer calendarId);

    List<CalendarDateEntity> readAllForCalendar(Integer calendarId);

    List<CalendarDateEntity> readAllForCalendarAndDate(Integer calendarId, String date);

    CalendarDateEntity read(Integer id);

    CalendarDateEntity read(Integer id, Integer calendarId);

    void edit(Integer id, CalendarDate calendarDate);

    void delete(Integer id);

    void delete(CalendarDateEntity entity);

    void deleteAllForCalendar(Integer calendarId);

    String getCalendarDateFormat();
}
