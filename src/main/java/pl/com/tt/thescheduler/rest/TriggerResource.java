/*
 * REST endpoints under /trigger for building triggers: previewing fire times, listing workflow
 * statuses for a project and issue type, and rendering the cron editor. The fire-times endpoint
 * turns the posted beans into triggers and computes time-based fire times, optionally constrained
 * by a calendar. It then computes fire times for the workflow-type triggers separately and returns
 * both lists. The status endpoints run permission and existence checks through
 * TriggerResourceValidators before asking WorkflowService, and every result is mapped to beans by
 * TheSchedulerBeanService. Fields are set once in the constructor and hold no per-request state.
 */
package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.component.cron.CronEditorBean;
import com.atlassian.jira.web.component.cron.CronEditorWebComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.CronWebComponentBean;
import pl.com.tt.thescheduler.beans.StatusBean;
import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.beans.TriggerFutureFireTimeBean;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.rest.validators.TriggerResourceValidators;
import pl.com.tt.thescheduler.service.CalendarService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.WorkflowService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

@Path("/trigger")
public class TriggerResource {


    /**
     * Upper bound on previewed fire times; a missing or larger limit is replaced by this value,
     * while a smaller one, including zero or a negative number, is passed on unchanged.
     */
    private static final int MAX_FUTURE_FIRES = 2000;

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final StatusManager statusManager;
    private final CalendarService calendarService;
    private final TheSchedulerBeanService theSchedulerBeanService;
    private final TriggerService triggerService;
    private final TriggerResourceValidators triggerResourceValidators;
    private final WorkflowService workflowService;
    private final TheSchedulerBeanService theSchedulerBeanHelper;

    public TriggerResource(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport StatusManager statusManager,
            CalendarService calendarService,
            TheSchedulerBeanService theSchedulerBeanService,
            TriggerService triggerService,
            TriggerResourceValidators triggerResourceValidators,
            TheSchedulerBeanService theSchedulerBeanHelper,
            WorkflowService workflowService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.statusManager = statusManager;
        this.calendarService = calendarService;
        this.theSchedulerBeanService = theSchedulerBeanService;
        this.triggerService = triggerService;
        this.triggerResourceValidators = triggerResourceValidators;
        this.workflowService = workflowService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
    }

    @POST
    @Path("/fire-times")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFireTimesForTrigger(List<TriggerBean> triggerBeans, @QueryParam("limit") Integer limit,
                                           @QueryParam("calendarId") Integer calendarId) {
        // Examples: limit=5000 becomes 2000, no limit becomes 2000, and limit=10 stays 10.
        if (limit == null || limit > MAX_FUTURE_FIRES) {
            limit = MAX_FUTURE_FIRES;
        }
        List<Trigger> triggers = triggerBeans.stream().map(theSchedulerBeanService::getTrigger).collect(Collectors.toList());

        List<TriggerFutureFireTime> futureFireTimes;
        // With no calendarId, fire times come straight from the triggers. An unknown calendarId
        // returns 400 before any fire times are computed.
        if (calendarId == null) {
            futureFireTimes = triggerService.getFutureFireTimesForTriggers(triggers, limit);
        } else {
            Optional<Calendar> calendar = calendarService.readCalendar(calendarId);
            if (!calendar.isPresent()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            futureFireTimes = triggerService.getFutureFireTimesForTriggersWithCalendar(triggers, limit, calendar.get());
        }
        // The filter runs after the time-based computation, so that computation gets every
        // trigger. The workflow preview below receives only WORKFLOW triggers, with neither the
        // limit nor the calendar.
        triggers = triggers.stream().filter(t -> t.getTriggerType() == TriggerEntity.TriggerType.WORKFLOW).collect(Collectors.toList());
        List<TriggerFutureFireTimeBean> triggerFutureFireTimeBeans = futureFireTimes.stream().map(theSchedulerBeanService::getFireTimePreviewBean)
                .collect(Collectors.toList());
        List<TriggerFutureFireTimeBean> workflowTriggers = triggerService.getFutureFireTimesForWorkflowTriggers(triggers).stream().map(theSchedulerBeanService::getFireTimePreviewBean)
                .collect(Collectors.toList());
        // The JSON response is an object with two keys: timeTriggers, holding the time-based
        // previews for all triggers, and workflowTriggers, holding the workflow-only previews.
        Map<String, List<TriggerFutureFireTimeBean>> futureFireTimesBeans = new HashMap<>();
        futureFireTimesBeans.put("timeTriggers", triggerFutureFireTimeBeans);
        futureFireTimesBeans.put("workflowTriggers", workflowTriggers);
        return Response.ok(futureFireTimesBeans).build();
    }

    @GET
    @Path("/source-statuses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSourceStatuses(@QueryParam("projectId") Long projectId, @QueryParam("issueTypeId") String issueTypeId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The create-issue permission on the given project id is checked before the project and
        // issue type are resolved. The resolved Project and IssueType returned by the validators
        // are what the workflow query uses.
        triggerResourceValidators.validateCreateIssueProjectPermission(user, projectId);
        Project project = triggerResourceValidators.validateProjectExist(projectId);
        IssueType issueType = triggerResourceValidators.validateIssueTypeExist(project, issueTypeId);

        // Source statuses come from the workflow of this project and issue type, and the list
        // order is kept in the response.
        List<Status> statuses = workflowService.getSourceStatuses(project, issueType);

        List<StatusBean> statusBeans = statuses.stream()
                .map(theSchedulerBeanService::getStatusBean)
                .collect(Collectors.toList());
        return Response.ok(statusBeans).build();
    }

    @GET
    @Path("/target-statuses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTargetStatuses(@QueryParam("projectId") Long projectId,
                                      @QueryParam("issueTypeId") String issueTypeId,
                                      @QueryParam("sourceStatusId") String sourceStatusId,
                                      @DefaultValue("false") @QueryParam("fromAllStatuses") Boolean fromAllStatuses) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        triggerResourceValidators.validateCreateIssueProjectPermission(user, projectId);
        // fromAllStatuses defaults to false, so it is never null here. When it is true the source
        // status is neither validated nor used, and sourceStatusId may be absent.
        if (!fromAllStatuses) {
            triggerResourceValidators.validateIssueStatus(projectId, issueTypeId, sourceStatusId);
        }
        Project project = triggerResourceValidators.validateProjectExist(projectId);
        IssueType issueType = triggerResourceValidators.validateIssueTypeExist(project, issueTypeId);

        List<Status> statuses;

        if (fromAllStatuses) {
            // Without a source status, this asks the workflow for every target status of the
            // project and issue type.
            statuses = workflowService.getAllTargetStatuses(project, issueType);
        } else {
            // The source status id has already been validated against this project and issue type.
            // It is resolved to a Status through StatusManager before the transitions out of it
            // are queried.
            statuses = workflowService.getTargetStatuses(project, issueType, statusManager.getStatus(sourceStatusId));
        }

        List<StatusBean> statusBeans = statuses.stream()
                .map(theSchedulerBeanService::getStatusBean)
                .collect(Collectors.toList());
        return Response.ok(statusBeans).build();
    }

    @GET
    @Path("/cron-editor-html")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCronEditorHtmlComponent() {
        // The editor starts in daily mode and is rendered with the "trigger" argument. The HTML is
        // wrapped in CronWebComponentBean so that it travels as a JSON field rather than as raw
        // markup.
        CronEditorBean cronEditorBean = new CronEditorBean();
        cronEditorBean.setMode("daily");
        CronEditorWebComponent cronEditorWebComponent = new CronEditorWebComponent();
        String cronEditorHtml = cronEditorWebComponent.getHtml(cronEditorBean, "trigger");
        CronWebComponentBean cronWebComponentBean = new CronWebComponentBean(cronEditorHtml);
        return Response.ok(cronWebComponentBean).build();
    }
}
