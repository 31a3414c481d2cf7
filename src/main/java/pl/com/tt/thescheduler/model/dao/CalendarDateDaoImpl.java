/*
 * Stores dated entries for calendars through ActiveObjects, turning each date into a yyyy-MM-dd
 * string on create and edit so that rows can be matched by calendar id and exact date text. Reads
 * return fixed-size lists or single entities. Edit and delete by id throw ActiveObjectsException
 * when the row is absent, and deleteAllForCalendar removes every date of one calendar in a single
 * delete call.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.ao.CalendarDateEntity;

@Component
public class CalendarDateDaoImpl implements CalendarDateDao {

    /**
     * Year, month and day are zero-padded, so month 3 and day 7 become "-03-07"; equal dates
     * therefore always give equal strings, and text order matches date order.
     */
    private static final String CALENDAR_DATE_FORMAT = "yyyy-MM-dd";

    private final ActiveObjects activeObjects;

    @Autowired
    public CalendarDateDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CalendarDateEntity create(CalendarDate calendarDate, Integer calendarId) {
        DBParam[] params = {
                new DBParam("CALENDAR_ID", calendarId),
                new DBParam("DESCRIPTION", calendarDate.getDescription()),
                new DBParam("DATE", calendarDate.getDate().format(DateTimeFormatter.ofPattern(getCalendarDateFormat())))
        };
        CalendarDateEntity calendarDateEntity = activeObjects.create(CalendarDateEntity.class, params);
        return calendarDateEntity;
    }

    @Override
    public List<CalendarDateEntity> readAllForCalendar(Integer calendarId) {
        return Arrays.asList(activeObjects
                .find(CalendarDateEntity.class, Query.select().where("CALENDAR_ID = ?", calendarId)));
    }

    @Override
    public List<CalendarDateEntity> readAllForCalendarAndDate(Integer calendarId, String date) {
        // The date is compared as text, so the caller must pass it already in the
        // getCalendarDateFormat pattern; any other form finds nothing.
        return Arrays.asList(activeObjects.find(CalendarDateEntity.class,
                Query.select().where("CALENDAR_ID = ? AND DATE = ?", calendarId, date)));
    }

    @Override
    public CalendarDateEntity read(Integer id) {
        return activeObjects.get(CalendarDateEntity.class, id);
    }

    @Override
    public CalendarDateEntity read(Integer id, Integer calendarId) {
        // Scoping by calendar id means that a date belonging to another calendar reads as null.
        CalendarDateEntity[] entities = activeObjects.find(CalendarDateEntity.class,
                Query.select().where("ID = ? AND CALENDAR_ID = ?", id, calendarId));
        return entities.length > 0 ? entities[0] : null;
    }

    @Override
    public void edit(Integer id, CalendarDate calendarDate) {
        CalendarDateEntity entity = activeObjects.get(CalendarDateEntity.class, id);
        if (entity == null) {
            throw new ActiveObjectsException("Calendar date with id " + id + "doesn't exist.");
        }
        // Formatting comes before any setter, so an exception from getDate or format leaves the
        // entity unchanged.
        String date = calendarDate.getDate().format(DateTimeFormatter.ofPattern(getCalendarDateFormat()));
        entity.setDescription(calendarDate.getDescription());
        entity.setDate(date);
        // Writes both changed fields; the setters alone do not persist them.
        entity.save();
    }

    @Override
    public void delete(Integer id) {
        CalendarDateEntity entity = activeObjects.get(CalendarDateEntity.class, id);
        if (entity == null) {
            throw new ActiveObjectsException("Calendar date with id " + id + "doesn't exist.");
        }
        this.delete(entity);
    }

    @Override
    public void delete(CalendarDateEntity entity) {
        if (entity != null) {
            // Wrapped in an array because ActiveObjects.delete takes one; a null entity is
            // skipped.
            activeObjects.delete(new RawEntity[]{entity});
        }
    }

    @Override
    public void deleteAllForCalendar(Integer calendarId) {
        // Loads every date of the calendar first, then removes them all in one delete call.
        CalendarDateEntity[] entities = activeObjects.find(CalendarDateEntity.class,
                Query.select().where("CALENDAR_ID = ?", calendarId));
        activeObjects.delete(entities);
    }

    @Override
    public String getCalendarDateFormat() {
        return CALENDAR_DATE_FORMAT;
    }
}
