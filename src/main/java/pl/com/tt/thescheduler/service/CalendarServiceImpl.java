/*
 * Turns stored calendar and calendar-date entities into Calendar and CalendarDate models, writes
 * changes back through the DAOs, and keeps the default project and global calendar ids as Jira
 * properties through JiraPropertyService. Read methods fetch an entity and pass it to getCalendar,
 * which also maps each stored date through getCalendarDate and parseDate. Dates are stored as
 * strings whose pattern comes from calendarDateDao.getCalendarDateFormat, so parseDate and
 * formatDate must both use that pattern. Biweekly VEvents are turned into CalendarDate models for
 * iCalendar import: checkImportEventsDates reports the days that clash with existing dates, and
 * importCalendarEvents replaces the entries on those days. Removing a calendar first clears its
 * dates and detaches its scheduled jobs, then deletes the calendar itself.
 */
package pl.com.tt.thescheduler.service;

import biweekly.component.VEvent;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.CalendarImportValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.ao.CalendarDateEntity;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;
import pl.com.tt.thescheduler.model.dao.CalendarDao;
import pl.com.tt.thescheduler.model.dao.CalendarDateDao;
import pl.com.tt.thescheduler.model.dao.ScheduledJobDao;

/**
 * Implementation for CalendarService
 */
@Component
public class CalendarServiceImpl implements CalendarService {

    private static final Logger log = LoggerFactory.getLogger(CalendarServiceImpl.class);

    private final CalendarDao calendarDao;

    private final CalendarDateDao calendarDateDao;

    private final JiraPropertyService jiraPropertyService;

    private final ScheduledJobDao scheduledJobDao;

    @Autowired
    public CalendarServiceImpl(CalendarDao calendarDao,
                               CalendarDateDao calendarDateDao,
                               JiraPropertyService jiraPropertyService,
                               ScheduledJobDao scheduledJobDao) {
        this.calendarDao = calendarDao;
        this.calendarDateDao = calendarDateDao;
        this.jiraPropertyService = jiraPropertyService;
        this.scheduledJobDao = scheduledJobDao;
    }

    /**
     * Looks the calendar up by id alone and checks neither its type nor its project. A null entity
     * from the DAO becomes an empty Optional.
     */
    @Override
    public Optional<Calendar> readCalendar(Integer calendarId) {
        Calendar calendar = null;

        CalendarEntity calendarEntity = calendarDao.read(calendarId);

        if (calendarEntity != null) {
            calendar = getCalendar(calendarEntity);
        }

        return Optional.ofNullable(calendar);
    }

    /**
     * Both ids go to the DAO query. If it finds no entity for that pair, the result is empty.
     */
    @Override
    public Optional<Calendar> readProjectCalendar(Integer calendarId, Long projectId) {
        Calendar calendar = null;

        CalendarEntity calendarEntity = calendarDao.readProjectCalendar(calendarId, projectId);

        if (calendarEntity != null) {
            calendar = getCalendar(calendarEntity);
        }

        return Optional.ofNullable(calendar);
    }

    @Override
    public Optional<Calendar> readGlobalCalendar(Integer calendarId) {
        Calendar calendar = null;

        CalendarEntity calendarEntity = calendarDao.readGlobalCalendar(calendarId);

        if (calendarEntity != null) {
            calendar = getCalendar(calendarEntity);
        }

        return Optional.ofNullable(calendar);
    }

    @Override
    public List<Calendar> readGlobalCalendars() {
        return calendarDao.readGlobalCalendars().stream()
                .map(this::getCalendar)
                .collect(Collectors.toList());
    }

    @Override
    public List<Calendar> readGlobalCalendarsWithName(final String name) {
        return calendarDao.readGlobalCalendarsWithName(name).stream()
                .map(this::getCalendar)
                .collect(Collectors.toList());
    }


    @Override
    public List<Calendar> readProjectCalendars(final Long projectId) {
        return calendarDao.readProjectCalendars(projectId).stream()
                .map(this::getCalendar)
                .collect(Collectors.toList());
    }

    @Override
    public List<Calendar> readProjectCalendarsWithName(String name, Long projectId) {
        return calendarDao.readProjectCalendarsWithName(name, projectId).stream()
                .map(this::getCalendar)
                .collect(Collectors.toList());
    }

    /**
     * The stored id is read again through readProjectCalendar. An unset property gives empty, and
     * so does an id that no longer resolves for this project.
     */
    @Override
    public Optional<Calendar> getDefaultProjectCalendar(Long projectId) {
        Optional<Integer> defaultCalendarId = jiraPropertyService.getProjectIntegerProperty(projectId, JiraPropertyService.ProjectIntegerProperty.DEFAULT_CALENDAR_ID);
        return defaultCalendarId.flatMap(value -> readProjectCalendar(value, projectId));
    }

    /**
     * An empty Optional clears the property. A present calendar must be of PROJECT type and belong
     * to projectId, or IllegalArgumentException is thrown before anything is written.
     */
    @Override
    public void setDefaultProjectCalendar(Optional<Calendar> calendar, Long projectId) {
        Integer calendarId = null;
        if (calendar.isPresent()) {
            if (!calendar.get().getCalendarType().equals(CalendarEntity.CalendarType.PROJECT)) {
                throw new IllegalArgumentException("Cannot select non-project calendar as default project calendar!");
            }
            if (!calendar.get().getProjectId().equals(projectId)) {
                throw new IllegalArgumentException("Cannot select calendar from other project as default project calendar!");
            }
            calendarId = calendar.get().getId();
        }
        jiraPropertyService.setProjectIntegerProperty(Optional.ofNullable(calendarId), projectId, JiraPropertyService.ProjectIntegerProperty.DEFAULT_CALENDAR_ID);
    }

    /**
     * Resolves the stored id through readGlobalCalendar, so an id that does not resolve as a
     * global calendar gives empty.
     */
    @Override
    public Optional<Calendar> getDefaultGlobalCalendar() {
        Optional<Integer> defaultCalendarId = jiraPropertyService.getGlobalIntegerProperty(JiraPropertyService.GlobalIntegerProperty.DEFAULT_CALENDAR_ID);
        return defaultCalendarId.flatMap(value -> readGlobalCalendar(value));
    }

    /**
     * Only the calendar type is checked here. An empty Optional stores an empty value, which
     * clears the default.
     */
    @Override
    public void setDefaultGlobalCalendar(Optional<Calendar> calendar) {
        Integer calendarId = null;
        if (calendar.isPresent()) {
            if (!calendar.get().getCalendarType().equals(CalendarEntity.CalendarType.GLOBAL)) {
                throw new IllegalArgumentException("Cannot select non-global calendar as default global calendar!");
            }
            calendarId = calendar.get().getId();
        }
        jiraPropertyService.setGlobalIntegerProperty(Optional.ofNullable(calendarId), JiraPropertyService.GlobalIntegerProperty.DEFAULT_CALENDAR_ID);
    }

    @Override
    public Optional<CalendarDate> readCalendarDate(Integer id, Integer calendarId) {
        CalendarDate calendarDate = null;

        CalendarDateEntity calendarDateEntity = calendarDateDao.read(id, calendarId);

        if (calendarDateEntity != null) {
            calendarDate = getCalendarDate(calendarDateEntity);
        }

        return Optional.ofNullable(calendarDate);
    }

    /**
     * The day is formatted with the DAO's pattern so that it compares as the same string the DAO
     * stores. calendarDateId is passed to the DAO as its first argument unchanged.
     */
    @Override
    public List<CalendarDate> readCalendarDatesForCalendarAndDay(Integer calendarDateId, LocalDate localDate) {
        String date = formatDate(localDate);

        return calendarDateDao.readAllForCalendarAndDate(calendarDateId, date).stream()
                .map(this::getCalendarDate)
                .collect(Collectors.toList());
    }

    /**
     * Builds the result from the entity the DAO returns, so the caller gets that entity's id and
     * state rather than the input model.
     */
    @Override
    public Calendar createCalendar(Calendar calendar) {
        CalendarEntity calendarEntity = calendarDao.create(calendar);
        return getCalendar(calendarEntity);
    }

    @Override
    public void editCalendar(Calendar calendar) {
        calendarDao.edit(calendar);
    }

    /**
     * Order matters here: dates are deleted first, then each scheduled job still referring to the
     * calendar is set to no calendar and saved, and only then is the calendar row deleted. This
     * way nothing still points at the calendar when it goes.
     */
    @Override
    public void removeCalendar(Calendar calendar) {
        calendarDateDao.deleteAllForCalendar(calendar.getId());
        scheduledJobDao.readAllForCalendar(calendar.getId())
                .stream().forEach(scheduledJobEntity -> {
            // Jobs are kept and only detached. Each one is saved on its own.
            scheduledJobEntity.setCalendar(null);
            scheduledJobEntity.save();
        });
        calendarDao.delete(calendar.getId());
    }

    @Override
    public void addCalendarDate(CalendarDate calendarDate, Integer calendarId) {
        calendarDateDao.create(calendarDate, calendarId);
    }

    @Override
    public void editCalendarDate(Integer calendarDateId, CalendarDate calendarDate) {
        calendarDateDao.edit(calendarDateId, calendarDate);
    }

    @Override
    public void removeCalendarDate(CalendarDate calendarDate) {
        calendarDateDao.delete(calendarDate.getId());
    }

    /**
     * The stored date string is parsed with parseDate. A string that does not match the DAO
     * pattern makes LocalDate.parse throw DateTimeParseException.
     */
    @Override
    public CalendarDate getCalendarDate(CalendarDateEntity calendarDateEntity) {
        return CalendarDate.builder()
                .id(calendarDateEntity.getID())
                .description(calendarDateEntity.getDescription())
                .date(parseDate(calendarDateEntity.getDate()))
                .build();
    }

    /**
     * Only the event summary and start are used, and no id is set, so the result describes a new
     * date. The start instant goes through Timestamp.toLocalDateTime, which uses the JVM default
     * time zone. For example, a start at 23:30 UTC falls on the next day in a JVM running at
     * UTC+2.
     */
    @Override
    public CalendarDate getCalendarDate(VEvent event) {
        return CalendarDate.builder()
                .description(event.getSummary().getValue())
                .date(Timestamp.from(event.getDateStart().getValue().toInstant()).toLocalDateTime().toLocalDate())
                .build();
    }

    /**
     * Every mapped calendar carries its full list of dates, each converted by getCalendarDate, so
     * list reads parse every stored date of every calendar.
     */
    @Override
    public Calendar getCalendar(CalendarEntity calendarEntity) {
        return Calendar.builder()
                .id(calendarEntity.getID())
                .name(calendarEntity.getName())
                .calendarType(calendarEntity.getCalendarType())
                .projectId(calendarEntity.getProjectId())
                .calendarDateList(Arrays.stream(calendarEntity.getCalendarDates())
                        .map(this::getCalendarDate)
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Only the local date of currentTime, in its own zone, is compared with each stored date. An
     * empty Optional or an empty date list returns false.
     */
    @Override
    public boolean isCalendarDayNow(Optional<Calendar> calendar, ZonedDateTime currentTime) {
        if (calendar.isPresent()) {
            return calendar.get().getCalendarDateList().stream()
                    .anyMatch(calendarDate -> calendarDate.getDate().isEqual(currentTime.toLocalDate()));
        }
        return false;
    }

    /**
     * A new formatter is built from the DAO's pattern on each call, so a change in that pattern
     * takes effect at once and also changes how existing strings are read.
     */
    @Override
    public LocalDate parseDate(String dateString) {
        return LocalDate.parse(dateString, DateTimeFormatter.ofPattern(calendarDateDao.getCalendarDateFormat()));
    }

    @Override
    public String formatDate(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern(calendarDateDao.getCalendarDateFormat()));
    }

    /**
     * Any existing entry that falls on a day of an imported event is deleted, including every
     * entry sharing that day. Then every event is added as a new date, even when two events share
     * a day. The calendar's date list must reflect what is stored, because the duplicates are
     * found from it and not from the DAO.
     */
    @Override
    public void importCalendarEvents(Calendar calendar, List<VEvent> events) {
        List<CalendarDate> newCalendarDates = events.stream().map(this::getCalendarDate).collect(Collectors.toList());
        List<CalendarDate> duplicatedCalendarDates = getDuplicatedCalendarDates(calendar.getCalendarDateList(), newCalendarDates);
        duplicatedCalendarDates.forEach(this::removeCalendarDate);
        newCalendarDates.forEach(calendarDate -> addCalendarDate(calendarDate, calendar.getId()));
    }

    /**
     * Days are compared as ISO LocalDate strings. The result stays valid unless some event falls
     * on an existing day. The affected list gets one string per clashing event, so a day can
     * appear more than once.
     */
    @Override
    public CalendarImportValidationResult checkImportEventsDates(Calendar calendar, List<VEvent> events) {
        CalendarImportValidationResult result = new CalendarImportValidationResult(true);

        List<String> existingDates = calendar.getCalendarDateList()
                .stream()
                .map(date -> date.getDate().toString())
                .collect(Collectors.toList());

        List<String> affectedDates = events
                .stream()
                .map(this::getCalendarDate)
                .map(date -> date.getDate().toString())
                .filter(existingDates::contains)
                .collect(Collectors.toList());

        if (! affectedDates.isEmpty()) {
            result.setValid(false);
            result.setAffectedDates(affectedDates);
        }

        return result;
    }

    @Override
    public List<CalendarDate> getDuplicatedCalendarDates(List<CalendarDate> calendarDates, List<CalendarDate> datesToCheck) {
        // Keyed by ISO date string. Existing entries that share a day are grouped under the same
        // key, so every one of them is returned.
        Map<String, List<CalendarDate>> calendarDatesMap =
                calendarDates
                        .stream()
                        .collect(Collectors.groupingBy(calendarDate -> calendarDate.getDate().toString()));

        // There is one key per checked entry that has a match. If existing entries A and B share
        // day D and one checked entry falls on D, the result is A and B. If two checked entries
        // fall on D, the result is A, B, A, B.
        List<String> duplicatedDatesKeys =
                datesToCheck
                        .stream()
                        .map(date -> date.getDate().toString())
                        .filter(calendarDatesMap::containsKey)
                        .collect(Collectors.toList());

        return duplicatedDatesKeys
                .stream()
                .map(calendarDatesMap::get)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
