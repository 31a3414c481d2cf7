/*
 * Checks REST input for calendars, calendar dates and iCalendar (.ics) imports before the calendar
 * service acts on it. The permission, existence, create and edit checks never throw. Instead, each
 * adds localized messages to an ErrorCollection supplied by the caller, so several problems can be
 * collected and reported together. The import checks work the other way:
 * validateICSImportCalendarFile parses and checks the file, and validateCalendarsDaysOff checks
 * the events taken from it. Each import check builds its own collection and throws
 * BadRequestJiraErrorResponseException at the first failure. Lookups for names, ids and dates go
 * through CalendarService, and admin checks go through PermissionService.
 */
package pl.com.tt.thescheduler.rest.validators;

import biweekly.Biweekly;
import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.ValidationWarnings;
import biweekly.component.VEvent;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.CalendarBean;
import pl.com.tt.thescheduler.beans.CalendarDateBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.JiraDataService;
import pl.com.tt.thescheduler.service.PermissionService;

@Component
public class CalendarResourceValidators extends ResourceValidators {

    private static final Logger log = LoggerFactory.getLogger(CalendarResourceValidators.class);

    /**
     * Upper limit, in characters, for calendar names. A name of exactly 254 characters passes; one
     * of 255 characters is rejected.
     */
    private static final int MAX_CALENDAR_NAME_LENGTH = 254;
    /**
     * Upper limit, in characters, for calendar day descriptions, both those typed in by users and
     * the event summaries read from imported files.
     */
    private static final int MAX_CALENDAR_DAY_DESCRIPTION_LENGTH = 254;

    private final CalendarService calendarService;
    private final IssueFieldParamService issueFieldParamService;
    private final I18nHelper i18n;
    private final ProjectManager projectManager;
    private final PermissionService permissionService;

    @Autowired
    public CalendarResourceValidators(PermissionManager permissionManager,
                                      GlobalPermissionManager globalPermissionManager,
                                      AccessManagerService accessManagerService, JiraDataService jiraDataService,
                                      TheSchedulerManager theSchedulerManager, CalendarService calendarService,
                                      IssueFieldParamService issueFieldParamService, I18nHelper i18n,
                                      ProjectManager projectManager, PermissionService permissionService) {
        super(permissionManager, globalPermissionManager, accessManagerService, jiraDataService, theSchedulerManager);
        this.calendarService = calendarService;
        this.issueFieldParamService = issueFieldParamService;
        this.i18n = i18n;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
    }

    /**
     * An unknown project id yields the "not-exist" error under the "project" key, and the admin
     * check is then skipped. Otherwise, an error is added only when the user is not an admin of
     * that project.
     */
    public void validateManageProjectCalendarPermissions(Long projectId, ApplicationUser user,
                                                         ErrorCollection errorCollection) {
        final Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            errorCollection.addError("project", i18n.getText("pl.com.tt.thescheduler.errors.project.id.not-exist"));
        } else {
            if (!permissionService.isProjectAdmin(user, project))
                errorCollection.addError("project", i18n.getText("pl.com.tt.thescheduler.errors.no-project-admin-permission"));
        }
    }

    /**
     * Adds a general (non-field) error message when the user is not a Jira admin; nothing is added
     * otherwise.
     */
    public void validateManageGlobalCalendarPermissions(ApplicationUser user, ErrorCollection errorCollection) {
        if (!permissionService.isJiraAdmin(user))
            errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.no-jira-admin-permission"));
    }

    /**
     * Picks the permission check by comparing the bean's type string with the enum names. A type
     * that is neither PROJECT nor GLOBAL adds no error, and the type must be non-null.
     */
    public void validateManageCalendarPermissions(CalendarBean calendarBean,
                                                  ApplicationUser user, ErrorCollection errorCollection) {
        if (calendarBean.getCalendarType().equals(CalendarEntity.CalendarType.PROJECT.toString())) {
            validateManageProjectCalendarPermissions(calendarBean.getProjectId(), user, errorCollection);
        } else if (calendarBean.getCalendarType().equals(CalendarEntity.CalendarType.GLOBAL.toString())) {
            validateManageGlobalCalendarPermissions(user, errorCollection);
        }
    }

    /**
     * A null id is treated as "nothing to check" and adds no error. The same holds for the three
     * existence checks below.
     */
    public void validateCalendarExist(Integer calendarId, ErrorCollection errorCollection) {
        if (calendarId != null) {
            if (!calendarService.readCalendar(calendarId).isPresent()) {
                errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.calendar.id.not-exist"));
            }
        }
    }

    /**
     * Passes only if the calendar exists under the given project, so a real calendar id paired
     * with the wrong project id still reports "not-exist".
     */
    public void validateProjectCalendarExist(Integer calendarId, Long projectId, ErrorCollection errorCollection) {
        if (calendarId != null) {
            if (!calendarService.readProjectCalendar(calendarId, projectId).isPresent()) {
                errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.calendar.id.not-exist"));
            }
        }
    }

    public void validateGlobalCalendarExist(Integer calendarId, ErrorCollection errorCollection) {
        if (calendarId != null) {
            if (!calendarService.readGlobalCalendar(calendarId).isPresent()) {
                errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.calendar.id.not-exist"));
            }
        }
    }

    /**
     * The date is looked up together with its calendar id, so a date id that belongs to another
     * calendar counts as missing.
     */
    public void validateCalendarDateExist(Integer calendarDateId, Integer calendarId, ErrorCollection errorCollection) {
        if (calendarDateId != null) {
            if (!calendarService.readCalendarDate(calendarDateId, calendarId).isPresent()) {
                errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.id.not-exist"));
            }
        }
    }

    /**
     * Name checks are chained so that at most one name error is added. An empty name skips the
     * length check, and a 255-character name is rejected before any lookup in the calendar
     * service.
     */
    public void validateCreateCalendar(CalendarBean calendarBean, ErrorCollection errorCollection) {
        if (calendarBean.getName() == null || calendarBean.getName().isEmpty()) {
            errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.empty"));
        } else {
            if (calendarBean.getName().length() > MAX_CALENDAR_NAME_LENGTH) {
                errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.length"));
            } else {
                List<Calendar> calendarList;
                // Uniqueness is scoped. Project calendars must have unique names within their
                // project, and any other type is checked against global calendar names.
                if (calendarBean.getCalendarType().equals(CalendarEntity.CalendarType.PROJECT.toString())) {
                    calendarList = calendarService.readProjectCalendarsWithName(calendarBean.getName(), calendarBean.getProjectId());
                } else {
                    calendarList = calendarService.readGlobalCalendarsWithName(calendarBean.getName());
                }
                if (!calendarList.isEmpty()) {
                    errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.exist"));
                }
            }
        }
    }

    /**
     * Works like validateCreateCalendar, except that the calendar being edited is allowed to keep
     * its own name.
     */
    public void validateEditCalendar(CalendarBean calendarBean, ErrorCollection errorCollection) {
        if (calendarBean.getName() == null || calendarBean.getName().isEmpty()) {
            errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.empty"));
        } else {
            if (calendarBean.getName().length() > MAX_CALENDAR_NAME_LENGTH) {
                errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.length"));
            } else {
                List<Calendar> calendarList;
                if (calendarBean.getCalendarType().equals(CalendarEntity.CalendarType.PROJECT.toString())) {
                    calendarList = calendarService.readProjectCalendarsWithName(calendarBean.getName(), calendarBean.getProjectId());
                } else {
                    calendarList = calendarService.readGlobalCalendarsWithName(calendarBean.getName());
                }
                // Only same-named calendars with a different id count as clashes. For example,
                // saving calendar 5 under its current name finds only id 5, so no error is added.
                if (calendarList.stream().anyMatch((calendar) -> !calendar.getId().equals(calendarBean.getId())))
                    errorCollection.addError("name", i18n.getText("pl.com.tt.thescheduler.errors.calendar.name.exist"));
            }
        }
    }

    /**
     * Description and date are checked independently, so one call can report errors under both
     * "description" and "date".
     */
    public void validateCreateCalendarDate(CalendarDateBean calendarDateBean, Integer calendarId,
                                           ErrorCollection errorCollection) {
        if (calendarDateBean.getDescription() == null || calendarDateBean.getDescription().isEmpty()) {
            errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.empty"));
        } else {
            if (calendarDateBean.getDescription().length() > MAX_CALENDAR_DAY_DESCRIPTION_LENGTH) {
                errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.length"));
            }
        }
        String dateString = calendarDateBean.getDate();
        if (dateString == null || dateString.isEmpty()) {
            errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.empty"));
        } else {
            try {
                // Date format rules live in CalendarService.parseDate. A string it cannot parse
                // lands in the catch below as the "incorrect" error.
                LocalDate date = calendarService.parseDate(dateString);
                // Any existing entry for the same day in this calendar makes the new date a
                // duplicate.
                if (!calendarService.readCalendarDatesForCalendarAndDay(calendarId, date).isEmpty()) {
                    errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.exist"));
                }
            } catch (DateTimeParseException ex) {
                errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.incorrect"));
            }
        }
    }

    /**
     * Works like validateCreateCalendarDate, except that the entry being edited may keep its own
     * day. A clash is reported only when another entry id occupies that date.
     */
    public void validateEditCalendarDate(CalendarDateBean calendarDateBean, Integer calendarId,
                                         ErrorCollection errorCollection) {
        if (calendarDateBean.getDescription() == null || calendarDateBean.getDescription().isEmpty()) {
            errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.empty"));
        } else {
            if (calendarDateBean.getDescription().length() > MAX_CALENDAR_DAY_DESCRIPTION_LENGTH) {
                errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.length"));
            }
        }
        String dateString = calendarDateBean.getDate();
        if (dateString == null || dateString.isEmpty()) {
            errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.empty"));
        } else {
            try {
                LocalDate date = calendarService.parseDate(dateString);
                if (calendarService.readCalendarDatesForCalendarAndDay(calendarId, date).stream().anyMatch(calendarDate ->
                        !calendarDate.getId().equals(calendarDateBean.getId()))) {
                    errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.exist"));
                }
            } catch (DateTimeParseException ex) {
                errorCollection.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.incorrect"));
            }
        }
    }

    /**
     * Returns the first calendar found in the uploaded file, or throws a 400 at the first problem.
     * The checks run in order: the path must point to an existing regular file, it must parse into
     * at least one calendar, and that calendar must pass iCalendar 2.0 validation.
     */
    public ICalendar validateICSImportCalendarFile(File file) {
        ICalendar iCalendar;
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        // A null path, a missing file and a directory all give the same "select file" error.
        if (file == null || !file.exists() || !file.isFile()) {
            errorCollection.addError("file", this.i18n.getText("pl.com.tt.thescheduler.actions.calendar.import.dialog.select.file.error.message"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
        try {
            // Only the first calendar in the file is used. first() returns null when the file
            // holds no calendar, which the next check reports as a processing error.
            iCalendar = Biweekly.parse(file).first();
            if (iCalendar == null) {
                errorCollection.addError("file", this.i18n.getText("pl.com.tt.thescheduler.actions.calendar.import.dialog.select.file.processing-error"));
                throw new BadRequestJiraErrorResponseException(errorCollection);
            }
        } catch (IOException e) {
            // The I/O failure is logged with its stack trace, but the client receives only the
            // localized processing-error text.
            log.error(e.getMessage(), e);
            errorCollection.addError("file", this.i18n.getText("pl.com.tt.thescheduler.actions.calendar.import.dialog.select.file.processing-error"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        validateICalendar(iCalendar);

        return iCalendar;
    }

    void validateICalendar(ICalendar iCalendar) {
        // Any warning at all from biweekly's validation against iCalendar 2.0 rejects the file.
        // The warnings text is sent back under the "file" key.
        final ValidationWarnings warnings = iCalendar.validate(ICalVersion.V2_0);
        if (!warnings.isEmpty()) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("file", warnings.toString());
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * A null or empty event list is rejected before any event is examined. After that, events are
     * checked in list order, and the first invalid one throws, so later events are never examined.
     */
    public void validateCalendarsDaysOff(List<VEvent> events) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        if (events == null || events.isEmpty()) {
            errorCollection.addError("file", i18n.getText("pl.com.tt.thescheduler.actions.calendar.import.dialog.select.file.events-list-empty"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
        events.forEach((e) -> {
            // an event without a summary is reported as an empty description
            final String summary = e.getSummary() == null ? null : e.getSummary().getValue();
            validateCalendarEventDescription(summary);
            // The event's start is converted to an ISO-8601 instant string, for example
            // 2020-01-01T00:00:00Z, before the date check is applied.
            final String eventDateISO = e.getDateStart().getValue().toInstant().toString();
            validateCalendarEventDateString(eventDateISO);
        });
    }

    /**
     * Blank means null, empty, or whitespace only, so a summary of "   " is reported as empty. A
     * non-blank summary of more than 254 characters is rejected as too long.
     */
    void validateCalendarEventDescription(String description) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        if (StringUtils.isBlank(description)) {
            errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.empty"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
        if (description.length() > MAX_CALENDAR_DAY_DESCRIPTION_LENGTH) {
            errorCollection.addError("description", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.desc.length"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Rejects a null, empty or whitespace-only date string with the localized "date empty" error
     * under the "date" key.
     */
    void validateCalendarEventDateString(String dateString) {
        final ErrorCollection errors = new SimpleErrorCollection();
        if (StringUtils.isBlank(dateString)) {
            errors.addError("date", i18n.getText("pl.com.tt.thescheduler.errors.calendar.date.date.empty"));
            throw new BadRequestJiraErrorResponseException(errors);
        }
    }
}
