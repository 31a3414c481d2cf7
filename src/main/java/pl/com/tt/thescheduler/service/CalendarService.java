/*
 * Declares the calendar operations: reading calendars by ID, per project or globally, and by name;
 * getting and setting a default calendar per project and globally; creating, editing and removing
 * calendars and their dates; converting stored entities and biweekly VEvent objects to model
 * types; parsing and formatting dates; and importing events.
 */
package pl.com.tt.thescheduler.service;

import biweekly.component.VEvent;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import pl.com.tt.thescheduler.beans.CalendarImportValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.ao.CalendarDateEntity;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;

public interface CalendarService {

    Optional<Calendar> readCalendar(Integer calendarId);

    Optional<Calendar> readProjectCalendar(Integer calendarId, Long projectId);

    Optional<Calendar> readGlobalCalendar(Integer calendarId);

    List<Calendar> readGlobalCalendars();

    List<Calendar> readGlobalCalendarsWithName(String name);

    List<Calendar> readProjectCalendars(Long projectId);

    List<Calendar> readProjectCalendarsWithName(String name, Long projectId);

    Optional<Calendar> getDefaultProjectCalendar(Long projectId);

    /**
     * The calendar is passed as an Optional, so callers can pass an empty value; the project and
     * global default setters both take this form.
     */
    void setDefaultProjectCalendar(Optional<Calendar> calendar, Long projectId);

    Optional<Calendar> getDefaultGlobalCalendar();

    void setDefaultGlobalCalendar(Optional<Calendar> calendarId);

    Optional<CalendarDate> readCalendarDate(Integer calendarId, Integer calendarDateId);

    List<CalendarDate> readCalendarDatesForCalendarAndDay(Integer id, LocalDate day);

    Calendar createCalendar(Calendar calendar);

    void editCalendar(Calendar calendar);

    void removeCalendar(Calendar calendar);

    void addCalendarDate(CalendarDate calendarDate, Integer calendarId);

    void editCalendarDate(Integer calendarId, CalendarDate calendarDate);

    void removeCalendarDate(CalendarDate calendarDate);

    CalendarDate getCalendarDate(CalendarDateEntity calendarDateEntity);

    CalendarDate getCalendarDate(VEvent event);

    Calendar getCalendar(CalendarEntity calendarEntity);

    boolean isCalendarDayNow(Optional<Calendar> calendarOptional, ZonedDateTime dateTime);

    LocalDate parseDate(String date);

    String formatDate(LocalDate date);

    void importCalendarEvents(Calendar calendar, List<VEvent> events);

    /**
     * Takes the same calendar and event list as importCalendarEvents and returns a
     * CalendarImportValidationResult, so events can be checked before they are imported.
     */
    CalendarImportValidationResult checkImportEventsDates(Calendar calendar, List<VEvent> events);

    List<CalendarDate> getDuplicatedCalendarDates(List<CalendarDate> calendarDates, List<CalendarDate> otherCalendarDates);
}
