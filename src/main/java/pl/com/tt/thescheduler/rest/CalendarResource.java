/*
 * Exposes REST endpoints under /calendar for listing, reading, creating, editing and deleting
 * calendars, managing their dates, choosing a default calendar and importing dates from an
 * iCalendar file. Most handlers follow one pattern: validators add messages to a fresh
 * ErrorCollection, and after each stage a non-empty collection is thrown as a bad-request,
 * forbidden or not-found exception. Existence checks always run before the matching
 * Optional.get(), so a missing calendar or date fails validation rather than throwing
 * NoSuchElementException. Once validation passes, TheSchedulerBeanService converts between beans
 * and models and CalendarService does the reading and writing. The signed-in user comes from
 * JiraAuthenticationContext on each request.
 */
package pl.com.tt.thescheduler.rest;

import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.beans.CalendarBean;
import pl.com.tt.thescheduler.beans.CalendarDateBean;
import pl.com.tt.thescheduler.beans.CalendarListBean;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.ForbiddenJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.NotFoundJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.validators.CalendarResourceValidators;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

import static java.util.Optional.empty;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.MULTIPART_FORM_DATA;

@Path("/calendar")
@Scanned
public class CalendarResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final CalendarResourceValidators calendarResourceValidators;
    private final CalendarService calendarService;
    private final TheSchedulerBeanService theSchedulerBeanService;

    @Autowired
    public CalendarResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                            CalendarResourceValidators calendarResourceValidators,
                            CalendarService calendarService,
                            TheSchedulerBeanService theSchedulerBeanService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.calendarResourceValidators = calendarResourceValidators;
        this.calendarService = calendarService;
        this.theSchedulerBeanService = theSchedulerBeanService;
    }

    /**
     * Lists calendars and the default one for either a project or the global scope. Without
     * projectId only global calendars and the global default are returned. With projectId the
     * project's calendars come first, and with includeGlobal the global calendars are appended.
     * The global default is used only when the project has none. For example, projectId 10 with
     * includeGlobal true and no project default returns the project calendars plus the global
     * ones, with the global default.
     */
    @GET
    @Produces(APPLICATION_JSON)
    public Response getCalendars(@QueryParam("projectId") Long projectId,
                                 @QueryParam("includeGlobal") @DefaultValue("false") Boolean includeGlobal) {
        List<Calendar> calendars;
        Optional<Calendar> defaultCalendar;

        if (projectId != null) {
            calendars = calendarService.readProjectCalendars(projectId);
            defaultCalendar = calendarService.getDefaultProjectCalendar(projectId);

            if (includeGlobal) {
                // addAll changes the list returned by readProjectCalendars, so that list must be
                // modifiable.
                calendars.addAll(calendarService.readGlobalCalendars());
                if (!defaultCalendar.isPresent()) {
                    defaultCalendar = calendarService.getDefaultGlobalCalendar();
                }
            }
        } else {
            calendars = calendarService.readGlobalCalendars();
            defaultCalendar = calendarService.getDefaultGlobalCalendar();
        }

        CalendarListBean calendarListBean = theSchedulerBeanService.getCalendarListBean(calendars, defaultCalendar);

        return Response.ok(calendarListBean).build();
    }

    /**
     * Reads any calendar by id. A missing id yields not-found before anything is read, and access
     * is then checked against the calendar's own project id.
     */
    @GET
    @Path("/{calendarId}")
    @Produces(APPLICATION_JSON)
    public Response getCalendar(@PathParam("calendarId") Integer calendarId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new NotFoundJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        Long projectId = calendar.getProjectId();
        // This validator takes no error collection, so its result never passes through a
        // hasAnyErrors check in this method.
        calendarResourceValidators.validateGlobalOrProjectAdminPermission(user, projectId);

        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        return Response.ok(calendarBean).build();
    }

    /**
     * Reads a calendar only when it belongs to the given project. The permission validator runs
     * even when the existence check has already recorded an error, and only existence errors reach
     * the not-found exception.
     */
    @GET
    @Path("/{calendarId}/project")
    @Produces(APPLICATION_JSON)
    public Response getProjectCalendar(@PathParam("calendarId") Integer calendarId,
                                       @QueryParam("projectId") Long projectId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        calendarResourceValidators.validateProjectCalendarExist(calendarId, projectId, errorCollection);
        calendarResourceValidators.validateAdministerProjectPermission(user, projectId);

        if (errorCollection.hasAnyErrors()) {
            throw new NotFoundJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readProjectCalendar(calendarId, projectId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        return Response.ok(calendarBean).build();
    }

    /**
     * Reads a calendar only when it is global. Unlike getProjectCalendar, the permission check
     * runs before the existence check.
     */
    @GET
    @Path("/{calendarId}/global")
    @Produces(APPLICATION_JSON)
    public Response getGlobalCalendar(@PathParam("calendarId") Integer calendarId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        calendarResourceValidators.validateAdministerGlobalPermission(user);
        calendarResourceValidators.validateGlobalCalendarExist(calendarId, errorCollection);

        if (errorCollection.hasAnyErrors()) {
            throw new NotFoundJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readGlobalCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        return Response.ok(calendarBean).build();
    }

    /**
     * Creates a calendar in two stages. Bean validation fails as bad request, then the caller's
     * right to manage the calendar's scope fails as forbidden. The shared collection is empty when
     * the permission stage starts, because any earlier error has already thrown.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createCalendar(CalendarBean calendarBean) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCreateCalendar(calendarBean, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = theSchedulerBeanService.getCalendar(calendarBean);
        calendar = calendarService.createCalendar(calendar);

        // The response is built from the model returned by the service, not from the request bean,
        // so it shows the stored values.
        CalendarBean createdCalendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        return Response.ok(createdCalendarBean).build();
    }

    /**
     * Sets or clears the default calendar. projectId picks the scope, so null means global, and a
     * null calendarId clears the default by passing an empty Optional. Permission is checked
     * before existence, so an unauthorised caller gets forbidden even for an unknown calendar. For
     * example, projectId null and calendarId null resets the global default to empty.
     */
    @PUT
    @Path("/defaultCalendar")
    public Response setDefaultCalendar(@QueryParam("calendarId") Integer calendarId,
                                       @QueryParam("projectId") Long projectId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if (projectId != null) {
            calendarResourceValidators.validateManageProjectCalendarPermissions(projectId, user, errorCollection);
        } else {
            calendarResourceValidators.validateManageGlobalCalendarPermissions(user, errorCollection);
        }
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        if (calendarId != null) {
            calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
            if (errorCollection.hasAnyErrors()) {
                throw new BadRequestJiraErrorResponseException(errorCollection);
            }
        }

        Optional<Calendar> calendar = calendarId != null
                ? calendarService.readCalendar(calendarId)
                : empty();
        if (projectId != null) {
            calendarService.setDefaultProjectCalendar(calendar, projectId);
        } else {
            calendarService.setDefaultGlobalCalendar(calendar);
        }

        return Response.ok().build();
    }

    /**
     * Edits a calendar identified by the id inside the body. Existence and bean validation come
     * first, both as bad request.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response editCalendar(CalendarBean calendarBean) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarBean.getId(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        calendarResourceValidators.validateEditCalendar(calendarBean, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The stored calendar is converted to a bean so the same permission validator can check
        // the calendar as it is now, before the one below checks it as it would become.
        Calendar storedCalendar = calendarService.readCalendar(calendarBean.getId()).get();
        CalendarBean storedCalendarBean = theSchedulerBeanService.getCalendarBean(storedCalendar);

        // Both permission checks must pass. A caller must be allowed to manage the calendar both
        // before and after the edit, so an edit that would move it into or out of a scope they
        // cannot manage is refused.
        calendarResourceValidators.validateManageCalendarPermissions(
                storedCalendarBean, user, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, user, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = theSchedulerBeanService.getCalendar(calendarBean);
        calendarService.editCalendar(calendar);

        return Response.ok().build();
    }

    /**
     * Deletes a calendar after an existence check (bad request) and a permission check on the
     * stored calendar (forbidden).
     */
    @DELETE
    @Path("/{calendarId}")
    public Response deleteCalendar(@PathParam("calendarId") Integer calendarId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        calendarService.removeCalendar(calendar);

        return Response.ok().build();
    }

    /**
     * Adds a date to an existing calendar. Existence, date validation and then permission run in
     * that order. The date validation also receives calendarId, so it can check the new date
     * against that calendar.
     */
    @POST
    @Path("/{calendarId}/calendarDate")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createCalendarDate(CalendarDateBean calendarDateBean,
                                       @PathParam("calendarId") Integer calendarId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        calendarResourceValidators.validateCreateCalendarDate(calendarDateBean, calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        CalendarDate calendarDate = theSchedulerBeanService.getCalendarDate(calendarDateBean);
        calendarService.addCalendarDate(calendarDate, calendarId);

        return Response.ok().build();
    }

    @PUT
    @Path("/{calendarId}/calendarDate/{calendarDateId}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response editCalendarDate(CalendarDateBean calendarDateBean,
                                     @PathParam("calendarId") Integer calendarId,
                                     @PathParam("calendarDateId") Integer calendarDateId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        // Date validation and the date-existence check write into one collection, so one
        // bad-request response reports the errors of both.
        calendarResourceValidators.validateEditCalendarDate(calendarDateBean, calendarId, errorCollection);
        calendarResourceValidators.validateCalendarDateExist(calendarDateId, calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        CalendarDate calendarDate = theSchedulerBeanService.getCalendarDate(calendarDateBean);
        calendarService.editCalendarDate(calendarDateId, calendarDate);

        return Response.ok().build();
    }

    /**
     * Removes one date from a calendar. The calendar and date checks run together, so a missing
     * calendar also gets the date check reported in the same response.
     */
    @DELETE
    @Path("/{calendarId}/calendarDate/{calendarDateId}")
    public Response deleteCalendarDate(@PathParam("calendarId") Integer calendarId,
                                       @PathParam("calendarDateId") Integer calendarDateId) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        calendarResourceValidators.validateCalendarDateExist(calendarDateId, calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        // Safe to unwrap because validateCalendarDateExist has already been checked for this exact
        // date id and calendar id pair.
        CalendarDate calendarDate = calendarService.readCalendarDate(calendarDateId, calendarId).get();
        calendarService.removeCalendarDate(calendarDate);

        return Response.ok().build();
    }

    /**
     * Imports events from an uploaded iCalendar file into an existing calendar and returns the
     * calendar as it is afterwards. Existence and permission are checked first, in the same way as
     * the other date endpoints.
     */
    @POST
    @Path("/{calendarId}/import")
    @Consumes(MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
    public Response importCalendarDates(@PathParam("calendarId") Integer calendarId,
                                        File icsFile) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        Calendar calendar = calendarService.readCalendar(calendarId).get();
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        calendarResourceValidators.validateManageCalendarPermissions(
                calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        // Parsing is done by the validator, which returns the parsed ICalendar. These two
        // validators take no error collection, so their failures do not reach the hasAnyErrors
        // checks above.
        ICalendar iCalendar = calendarResourceValidators.validateICSImportCalendarFile(icsFile);
        List<VEvent> calendarEvents = iCalendar.getEvents();
        calendarResourceValidators.validateCalendarsDaysOff(calendarEvents);

        calendarService.importCalendarEvents(calendar, calendarEvents);

        // The calendar is read again after the import so the response includes the dates that were
        // just added, not the state loaded before the import.
        calendar = calendarService.readCalendar(calendarId).get();
        calendarBean = theSchedulerBeanService.getCalendarBean(calendar);

        return Response.ok(calendarBean).build();
    }
}
