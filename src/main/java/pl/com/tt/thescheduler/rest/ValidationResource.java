/*
 * A JAX-RS resource under /validations that checks items before the client saves them: a scheduled
 * issue or a list of them, a scheduled-issue subtask, a trigger built from cron-editor input, the
 * license, and an ICS file to import into a calendar. Most endpoints take the logged-in user from
 * JiraAuthenticationContext. They run the existence and permission validators first, hand the
 * domain checks to ValidationService, TriggerService or CalendarService, and turn the results into
 * beans through TheSchedulerBeanService. Both cron-editor endpoints build a Trigger in the user's
 * time zone and collect format errors first. They return those errors early and run the
 * project-aware trigger validation only on input that passed.
 */
package pl.com.tt.thescheduler.rest;

import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.beans.CalendarBean;
import pl.com.tt.thescheduler.beans.CalendarImportValidationResult;
import pl.com.tt.thescheduler.beans.CronEditorParamsBean;
import pl.com.tt.thescheduler.beans.LicenseValidationBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueValidationResultBean;
import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.beans.TriggerFutureFireTimeBean;
import pl.com.tt.thescheduler.beans.TriggerValidationResultBean;
import pl.com.tt.thescheduler.beans.TriggerValidationResultWithFutureFiresBean;
import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.rest.exceptions.ForbiddenJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.validators.CalendarResourceValidators;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.ValidationService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

@Scanned
@Path("/validations")
public class ValidationResource {
    /**
     * Upper bound on the future fire times computed for the cron-editor-params preview. A missing
     * limit or one above 2000 is replaced by 2000, while smaller values, including zero or
     * negatives, pass through unchanged.
     */
    private static final int MAX_FUTURE_FIRES = 2000;

    private final I18nHelper i18n;
    private final ScheduledJobService scheduledJobService;
    private final ValidationService validationService;
    /**
     * Used for validation-result, scheduled-issue and trigger beans. The separately injected
     * theSchedulerBeanService field below is used for fire-time preview beans and calendar beans.
     */
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    private final TriggerService triggerService;
    private final ScheduledIssueResourceValidators restValidators;
    private final TheSchedulerManager theSchedulerManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TimeZoneManager timeZoneManager;
    private CalendarResourceValidators calendarResourceValidators;
    private CalendarService calendarService;
    private TheSchedulerBeanService theSchedulerBeanService;

    @Autowired
    public ValidationResource(
            final I18nHelper i18n,
            final ScheduledJobService scheduledJobService,
            final ValidationService validationService,
            final TheSchedulerBeanService theSchedulerBeanHelper,
            final TriggerService triggerService,
            final ScheduledIssueResourceValidators restValidators,
            final TheSchedulerManager theSchedulerManager,
            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport final TimeZoneManager timeZoneManager,
            final CalendarResourceValidators calendarResourceValidators,
            final CalendarService calendarService,
            final TheSchedulerBeanService theSchedulerBeanService) {
        this.i18n = i18n;
        this.scheduledJobService = scheduledJobService;
        this.validationService = validationService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.triggerService = triggerService;
        this.restValidators = restValidators;
        this.theSchedulerManager = theSchedulerManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.timeZoneManager = timeZoneManager;
        this.calendarResourceValidators = calendarResourceValidators;
        this.calendarService = calendarService;
        this.theSchedulerBeanService = theSchedulerBeanService;
    }

    /**
     * Existence is checked before permission because the permission check needs the ScheduledJob
     * that the existence lookup returns. The result bean is then given the scheduled issue bean,
     * so the client receives the validation outcome together with the issue it refers to.
     */
    @GET
    @Path("/scheduled-issue/{scheduledIssueId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateScheduledIssue(@PathParam("scheduledIssueId") final Integer scheduledIssueId) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        final ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
        restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);

        final ScheduledIssueValidationResult scheduledIssueValidationResult = validationService.validateScheduledJob(scheduledJob);
        final ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = theSchedulerBeanHelper.getScheduledIssueValidationResultBean(scheduledIssueValidationResult);
        final ScheduledIssueBean scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(scheduledJob);
        scheduledIssueValidationResultBean.setScheduledIssue(scheduledIssueBean);

        return Response.ok(scheduledIssueValidationResultBean).build();
    }

    /**
     * Applies the single-issue steps to each id in request order, and the response list keeps that
     * order. An empty list gives an empty JSON array. If any validator throws for one id, the
     * stream stops and no partial list is returned.
     */
    @POST
    @Path("/scheduled-issue/bulk")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateScheduledIssues(final List<Integer> scheduledIssuesIds) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        final List<ScheduledIssueValidationResultBean> validationResultBeans = scheduledIssuesIds.stream()
                .map(scheduledIssueId -> {
                    final ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledIssueId);
                    restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);

                    final ScheduledIssueValidationResult scheduledIssueValidationResult = validationService.validateScheduledJob(scheduledJob);
                    final ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = theSchedulerBeanHelper.getScheduledIssueValidationResultBean(scheduledIssueValidationResult);

                    final ScheduledIssueBean scheduledIssueBean = theSchedulerBeanHelper.getScheduledIssueBean(scheduledJob);
                    scheduledIssueValidationResultBean.setScheduledIssue(scheduledIssueBean);

                    return scheduledIssueValidationResultBean;
                }).collect(Collectors.toList());

        return Response.ok(validationResultBeans).build();
    }

    /**
     * After the subtask's existence and permission checks, the parent scheduled job is read
     * through getParentSI. validateAbstractIssue then checks the subtask against its parent.
     * Unlike the scheduled-issue endpoints, no scheduled issue bean is attached to the result.
     */
    @GET
    @Path("/scheduled-issue-subtask/{siSubtaskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSISubtask(@PathParam("siSubtaskId") final Integer siSubtaskId) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        final SISubtask siSubtask = restValidators.validateSISubtaskExist(siSubtaskId);
        restValidators.validatePluginAccessPermissionForSISubtask(user, siSubtask);

        final ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());

        final ScheduledIssueValidationResult siSubtaskValidationResult = validationService.validateAbstractIssue(siSubtask, scheduledJob);
        final ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = theSchedulerBeanHelper.getScheduledIssueValidationResultBean(siSubtaskValidationResult);

        return Response.ok(scheduledIssueValidationResultBean).build();
    }

    /**
     * Raw form parameters arrive as arrays, and only the first value of each key is read.
     * trigger-type must name a TriggerType constant exactly. An unknown name makes valueOf throw
     * IllegalArgumentException, and a missing key fails with NullPointerException when the array
     * is indexed.
     */
    @POST
    @Path("/cron-editor")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCronEditorValidationResult(final Map<String, String[]> params) {
        TriggerValidationResult triggerValidationResult = new TriggerValidationResult();

        final Trigger.TriggerBuilder builder = Trigger.builder();
        // The time zone is set before the type-specific validation fills the builder, so every
        // trigger built below carries the logged-in user's zone.
        builder.timeZone(timeZoneManager.getLoggedInUserTimeZone());
        final TriggerEntity.TriggerType triggerType = TriggerEntity.TriggerType.valueOf(params.get("trigger-type")[0]);
        builder.triggerType(triggerType);
        // The validator receives the result, the raw params and the builder together, so format
        // errors are recorded in the shared result while the type-specific fields are set on the
        // same builder.
        validationService.validateTriggerTypes(triggerValidationResult, params, builder, triggerType);
        // projectId stays null when the key is absent or its value is not a number. Both cases add
        // an error under the key project and mark the project invalid. For example, "abc" throws
        // NumberFormatException and gets the not-exist message.
        Long projectId = null;
        if (!params.containsKey("projectId")) {
            triggerValidationResult.getErrorCollection().addError("project", i18n.getText("pl.com.tt.thescheduler.errors.project.id.empty"));
            triggerValidationResult.setProjectValid(false);
        } else {
            try {
                projectId = Long.parseLong(params.get("projectId")[0]);
            } catch (NumberFormatException ex) {
                triggerValidationResult.getErrorCollection().addError("project", i18n.getText("pl.com.tt.thescheduler.errors.project.id.not-exist"));
                triggerValidationResult.setProjectValid(false);
            }
        }

        // On format errors only the error bean is returned, with no trigger bean, and the trigger
        // is never built or checked against the project.
        if (!triggerValidationResult.isValid()) {
            final TriggerValidationResultBean triggerValidationResultBean = theSchedulerBeanHelper.getTriggerValidationResultBean(triggerValidationResult);
            return Response.ok(triggerValidationResultBean).build();
        }

        // The trigger bean comes from one build of the builder, and validateTrigger checks a
        // second build of the same builder with the project id. Its result replaces the
        // format-stage result entirely, so only the project-aware outcome reaches the response.
        final TriggerBean triggerBean = theSchedulerBeanHelper.getTriggerBean(builder.build());
        triggerValidationResult = triggerService.validateTrigger(builder.build(), projectId);
        final TriggerValidationResultBean triggerValidationResultBean = theSchedulerBeanHelper.getTriggerValidationResultBean(triggerValidationResult);
        triggerValidationResultBean.setTrigger(triggerBean);

        return Response.ok(triggerValidationResultBean).build();
    }

    /**
     * Bean-based variant of the cron editor that also previews future fire times. limit caps the
     * preview length, and calendarId, when given, selects the calendar used for the preview.
     */
    @POST
    @Path("/cron-editor-params")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCronEditorValidationResult(final CronEditorParamsBean cronEditorParamsBean,
                                                  @QueryParam("limit") Integer limit,
                                                  @QueryParam("calendarId") final Integer calendarId) {
        TriggerValidationResult triggerValidationResult = new TriggerValidationResult();

        final Trigger.TriggerBuilder builder = Trigger.builder();
        builder.timeZone(timeZoneManager.getLoggedInUserTimeZone());
        // The trigger type string must match a TriggerType constant name, because valueOf throws
        // on anything else.
        final TriggerEntity.TriggerType triggerType = TriggerEntity.TriggerType.valueOf(cronEditorParamsBean.getTriggerType());
        builder.triggerType(triggerType);
        validationService.validateTriggersForCronEditorParamsBean(cronEditorParamsBean, triggerValidationResult, builder, triggerType);

        // This wrapper is returned on both paths. When format validation fails, only its
        // validation bean is set and no fire times are computed.
        final TriggerValidationResultWithFutureFiresBean triggerValidationResultWithFutureFiresBean = new TriggerValidationResultWithFutureFiresBean();
        if (!triggerValidationResult.isValid()) {
            final TriggerValidationResultBean triggerValidationResultBean = theSchedulerBeanHelper.getTriggerValidationResultBean(triggerValidationResult);
            triggerValidationResultWithFutureFiresBean.setTriggerValidationResultBean(triggerValidationResultBean);
            return Response.ok(triggerValidationResultWithFutureFiresBean).build();
        }

        final Trigger buildedTrigger = builder.build();
        final TriggerBean triggerBean = theSchedulerBeanHelper.getTriggerBean(buildedTrigger);
        triggerValidationResult = triggerService.validateTrigger(buildedTrigger, cronEditorParamsBean.getProjectId());
        final TriggerValidationResultBean triggerValidationResultBean = theSchedulerBeanHelper.getTriggerValidationResultBean(triggerValidationResult);
        triggerValidationResultBean.setTrigger(triggerBean);

        // Example: a missing limit becomes 2000, 5000 becomes 2000, and 50 stays 50.
        if (limit == null || limit > MAX_FUTURE_FIRES) {
            limit = MAX_FUTURE_FIRES;
        }
        // The service methods work on lists of triggers, so the single built trigger is wrapped in
        // a one-element list.
        List<Trigger> triggers = new ArrayList<>();
        triggers.add(buildedTrigger);
        List<TriggerFutureFireTime> futureFireTimes;
        // Without calendarId the fire times depend only on the trigger. With one, the calendar
        // must exist; an unknown id ends the request with a bodyless 400 even though the trigger
        // was already validated.
        if (calendarId == null) {
            futureFireTimes = triggerService.getFutureFireTimesForTriggers(triggers, limit);
        } else {
            Optional<Calendar> calendar = calendarService.readCalendar(calendarId);
            if (!calendar.isPresent()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            futureFireTimes = triggerService.getFutureFireTimesForTriggersWithCalendar(triggers, limit, calendar.get());
        }
        // Each fire time is mapped to a preview bean in the order the service returned them, and
        // the list is placed under the single key timeTriggers.
        final List<TriggerFutureFireTimeBean> triggerFutureFireTimeBeans = futureFireTimes.stream().map(theSchedulerBeanService::getFireTimePreviewBean).collect(Collectors.toList());
        final Map<String, List<TriggerFutureFireTimeBean>> futureFireTimesBeans = new HashMap<>();
        futureFireTimesBeans.put("timeTriggers", triggerFutureFireTimeBeans);

        triggerValidationResultWithFutureFiresBean.setTriggerValidationResultBean(triggerValidationResultBean);
        triggerValidationResultWithFutureFiresBean.setFutureFireTimesBeans(futureFireTimesBeans);

        return Response.ok(triggerValidationResultWithFutureFiresBean).build();
    }

    /**
     * Always answers 200. The license state is carried in the valid flag of the body, so clients
     * must read the body rather than the status code.
     */
    @GET
    @Path("/license")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLicense() {
        LicenseValidationBean validationBean = new LicenseValidationBean();
        if (theSchedulerManager.isLicenseValid()) {
            validationBean.setValid(true);
            return Response.ok(validationBean).build();
        } else {
            validationBean.setValid(false);
            return Response.ok(validationBean).build();
        }
    }

    @POST
    @Path("/importIcs/{calendarId}")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkImportCalendarFile(@PathParam("calendarId") Integer calendarId,
                                            File icsFile) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        calendarResourceValidators.validateCalendarExist(calendarId, errorCollection);
        // Existence and manage-permission errors are each reported as a forbidden response before
        // the file is parsed; a missing calendar is reported before it is read.
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }
        // get() is reached only after the existence check found no error, so the Optional is
        // expected to hold the calendar here.
        Calendar calendar = calendarService.readCalendar(calendarId).get();
        // Manage permission is checked against the calendar bean rather than the stored Calendar,
        // so the calendar must be read and converted before this check can run.
        CalendarBean calendarBean = theSchedulerBeanService.getCalendarBean(calendar);
        calendarResourceValidators.validateManageCalendarPermissions(calendarBean, jiraAuthenticationContext.getLoggedInUser(), errorCollection);
        if (errorCollection.hasAnyErrors()) {
            throw new ForbiddenJiraErrorResponseException(errorCollection);
        }

        // The file is parsed only after both access checks pass. Its events are then checked by
        // validateCalendarsDaysOff, and checkImportEventsDates compares them with the stored
        // calendar to produce the returned result bean.
        ICalendar iCalendar = calendarResourceValidators.validateICSImportCalendarFile(icsFile);
        List<VEvent> importEvents = iCalendar.getEvents();
        calendarResourceValidators.validateCalendarsDaysOff(importEvents);
        CalendarImportValidationResult bean = calendarService.checkImportEventsDates(calendar, importEvents);
        return Response.ok(bean).build();
    }
}
