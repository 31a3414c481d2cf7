/*
 * Persists and queries calendar rows through ActiveObjects, mapping a Calendar model to
 * CalendarEntity columns on create and looking rows up by id, type (global or project), project id
 * and name. Single-row lookups that filter on more than the id return the first match or null, and
 * list lookups wrap the found array in a fixed-size list. Edit and delete first load the row by id
 * and throw ActiveObjectsException when it is missing. The injected ActiveObjects instance is the
 * only state, and every method shares it.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;

@Component
public class CalendarDaoImpl implements CalendarDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public CalendarDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CalendarEntity create(Calendar calendar) {
        // Column names must match the CalendarEntity mapping; no id is passed, so the database
        // assigns it and the returned entity carries it.
        DBParam[] calendarDBParams = {
                new DBParam("NAME", calendar.getName()),
                new DBParam("CALENDAR_TYPE", calendar.getCalendarType()),
                new DBParam("PROJECT_ID", calendar.getProjectId())
        };
        CalendarEntity calendarEntity = activeObjects.create(CalendarEntity.class, calendarDBParams);
        return calendarEntity;
    }

    @Override
    public CalendarEntity read(Integer id) {
        // Looks up by primary key alone, so a calendar of either type can come back; edit and
        // delete check this result for null before acting.
        return activeObjects.get(CalendarEntity.class, id);
    }

    @Override
    public CalendarEntity readProjectCalendar(Integer id, Long projectId) {
        // Requiring the type and project id as well as the id means a global calendar, or one of
        // another project, yields null here instead of being returned.
        CalendarEntity[] calendarEntities = activeObjects.find(CalendarEntity.class,
                Query.select().where("ID = ? AND CALENDAR_TYPE = ? AND PROJECT_ID = ?", id, CalendarEntity.CalendarType.PROJECT, projectId));
        return calendarEntities.length > 0 ? calendarEntities[0] : null;
    }

    @Override
    public CalendarEntity readGlobalCalendar(Integer id) {
        CalendarEntity[] calendarEntities = activeObjects.find(CalendarEntity.class,
                Query.select().where("ID = ? AND CALENDAR_TYPE = ?", id, CalendarEntity.CalendarType.GLOBAL));
        return calendarEntities.length > 0 ? calendarEntities[0] : null;
    }

    @Override
    public List<CalendarEntity> readGlobalCalendars() {
        // Arrays.asList gives a fixed-size view of the found array, so callers cannot add or
        // remove elements; no match gives an empty list.
        return Arrays.asList(activeObjects.find(CalendarEntity.class,
                Query.select().where("CALENDAR_TYPE = ?", CalendarEntity.CalendarType.GLOBAL)));
    }

    @Override
    public List<CalendarEntity> readGlobalCalendarsWithName(String name) {
        // Matches the name exactly within global calendars only; a list is returned because the
        // query does not limit matches to one.
        return Arrays.asList(activeObjects.find(CalendarEntity.class,
                Query.select().where("CALENDAR_TYPE = ? AND NAME = ?", CalendarEntity.CalendarType.GLOBAL, name)));
    }

    @Override
    public List<CalendarEntity> readProjectCalendars(Long projectId) {
        return Arrays.asList(activeObjects.find(CalendarEntity.class,
                Query.select().where("PROJECT_ID = ? AND CALENDAR_TYPE = ?", projectId, CalendarEntity.CalendarType.PROJECT)));
    }

    @Override
    public List<CalendarEntity> readProjectCalendarsWithName(String name, Long projectId) {
        // The same exact-name match as for global calendars, narrowed to project calendars of the
        // given project id.
        return Arrays.asList(activeObjects.find(CalendarEntity.class,
                Query.select().where("CALENDAR_TYPE = ? AND NAME = ? AND PROJECT_ID = ?", CalendarEntity.CalendarType.PROJECT, name, projectId)));
    }

    @Override
    public void edit(Calendar calendar) {
        // Only the name is copied onto the stored row; the type and project id set at creation
        // stay unchanged.
        CalendarEntity calendarEntity = this.read(calendar.getId());
        if (calendarEntity == null) {
            throw new ActiveObjectsException("Calendar with id " + calendar.getId() + "doesn't exist.");
        }
        calendarEntity.setName(calendar.getName());
        calendarEntity.save();
    }

    @Override
    public void delete(Integer id) {
        CalendarEntity entity = this.read(id);
        if (entity == null) {
            throw new ActiveObjectsException("Calendar with id " + id + "doesn't exist.");
        }
        // Delegates to the entity overload once the row is known to exist.
        this.delete(entity);
    }

    @Override
    public void delete(CalendarEntity entity) {
        if (entity != null) {
            // ActiveObjects.delete takes an array of entities, so the single row is wrapped; a
            // null entity is ignored without error.
            activeObjects.delete(new RawEntity[]{entity});
        }
    }
}
