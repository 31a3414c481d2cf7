/*
 * Third step of a wizard that builds a scheduled issue, where the user defines the triggers that
 * decide when the issue is created. State is kept in a form-context map held per formId, and it
 * outlives each request. doDefault checks that the map exists and restores the calendar id from
 * it. doExecute then acts on the submitted action: next and prev turn the triggersData JSON into
 * Trigger objects, store them and the calendar id in the context, and redirect, while cancel drops
 * the whole context from the session. The remaining getters feed the page: trigger JSON, a
 * rendered trigger table, cron editor HTML, user time-zone values and project details read through
 * the stored project id.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.jira.web.component.cron.CronEditorBean;
import com.atlassian.jira.web.component.cron.CronEditorWebComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.UrlService;

import webwork.action.ActionContext;

/**
 * Spring scanner builds this action, so the constructor receives the imported Jira components and
 * the plugin's own services; the superclass gets the four it needs for form and field handling.
 */
@Scanned
public class CreateScheduledIssue_Step3 extends TheSchedulerFormSupport {

    private final static Logger log = LoggerFactory.getLogger(CreateScheduledIssue_Step3.class);
    /**
     * Every trigger decoded in setTriggers gets this value. The recentManualExecutionSj key sent
     * by the page is never read back.
     */
    private final static boolean DEFAULT_RECENT_MANUAL_EXECUTION_FOR_TRIGGER = false;
    private ApplicationProperties applicationProperties;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private SoyTemplateRenderer soyTemplateRenderer;
    private final TimeZoneManager timeZoneManager;
    private IssueFieldParamService issueFieldParamService;
    private TheSchedulerBeanService theSchedulerBeanHelper;
    private final TheSchedulerManager theSchedulerManager;
    private final UrlService urlService;

    @Autowired
    public CreateScheduledIssue_Step3(
            @ComponentImport final PageBuilderService pageBuilderService,
            @ComponentImport final FieldsResourceIncluder fieldResourceIncluder,
            @ComponentImport final ApplicationProperties applicationProperties,
            @ComponentImport final IssueTypeSchemeManager issueTypeSchemeManager,
            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport final FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport final SoyTemplateRenderer soyTemplateRenderer,
            @ComponentImport final TimeZoneManager timeZoneManager,
            IssueFieldParamService issueFieldParamService,
            TheSchedulerBeanService theSchedulerBeanHelper,
            TheSchedulerManager theSchedulerManager,
            UrlService urlService) {

        super(jiraAuthenticationContext, fieldScreenRendererFactory, pageBuilderService, fieldResourceIncluder);
        this.applicationProperties = applicationProperties;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.timeZoneManager = timeZoneManager;
        this.issueFieldParamService = issueFieldParamService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.theSchedulerManager = theSchedulerManager;
        this.urlService = urlService;
    }

    /**
     * Carried across steps through the form context under "calendarId". It stays null when no
     * earlier step stored one, and doExecute writes it back even when null.
     */
    private Integer calendarId;

    @Override
    public String doDefault() throws Exception {

        // With no form context, the data from earlier steps is unavailable, so the page isn't
        // shown and ERROR is returned with a message.
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return ERROR;
        }
        // The stored value must be an Integer or the cast throws ClassCastException; without the
        // key, calendarId keeps whatever it already held.
        if (getFormContext().containsKey("calendarId")) {
            calendarId = (Integer) getFormContext().get("calendarId");
        }
        return INPUT;
    }

    @Override
    protected String doExecute() throws Exception {

        // Stops before any form-context access when errors were collected, such as the one
        // doValidation adds for a missing form context.
        if (getHasAnyErrors()) {
            return ERROR;
        }

        // Both next and prev save calendarId and re-parse the triggers before redirecting.
        // Triggers entered on this page therefore survive going forward to CreateScheduledIssue
        // and going back to step 2, and the formId in the URL lets the target page find the same
        // context.
        if ("next".equalsIgnoreCase(getAction())) {
            getFormContext().put("calendarId", calendarId);
            setTriggers();
            return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue.jspa?formId=" + getFormId());

        } else if ("prev".equalsIgnoreCase(getAction())) {
            getFormContext().put("calendarId", calendarId);
            setTriggers();
            return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step2!default.jspa?formId=" + getFormId());

        } else if ("cancel".equalsIgnoreCase(getAction())) {
            // The referer is captured first. Removing the session entry "formContext_" + formId
            // discards all wizard data for this form, so it can't be resumed afterwards.
            final String referer = getReferer();
            final Map sessionMap = ActionContext.getSession();
            sessionMap.remove("formContext_" + getFormId());
            return getRedirect(referer, true);

        }

        // Any other action value, including none, ends here with NONE and no redirect.
        return NONE;
    }

    @Override
    protected void doValidation() {
        // Runs the same form-context check as doDefault, so a later getHasAnyErrors call sees the
        // error.
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }
    }

    /**
     * The list is cleared before parsing, so repeated submits replace triggers instead of
     * appending duplicates. Each field is read in its own try block: a missing or malformed field
     * is only logged and leaves that builder field unset. Only a JSONException from the array
     * itself or from getJSONObject ends the loop, and triggers added before that point stay in the
     * list.
     */
    public void setTriggers() {
        getTriggers().clear();
        Map<String, String[]> parameters = ActionContext.getParameters();
        // Only the first value of the triggersData parameter is used.
        String triggersDataParam = parameters.get("triggersData")[0];
        try {
            JSONArray jsonArray = new JSONArray(triggersDataParam);
            int numberOfJSONObjects = jsonArray.length();
            for (int i = 0; i < numberOfJSONObjects; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Trigger.TriggerBuilder triggerBuilder = Trigger.builder();

                // triggerType
                TriggerEntity.TriggerType triggerType = null;
                try {
                    triggerType = TriggerEntity.TriggerType.valueOf(jsonObject.getString("triggerType"));
                    triggerBuilder.triggerType(triggerType);
                } catch (Exception e) {
                    log.warn("triggerType not found", e);
                }

                // skipScheduledExecutionAfterManual
                if (jsonObject.has("skipScheduledExecutionAfterManual") && !jsonObject.isNull("skipScheduledExecutionAfterManual")) {
                    try {
                        triggerBuilder.skipScheduledExecutionAfterManual(jsonObject.getBoolean("skipScheduledExecutionAfterManual"));
                    } catch (Exception e) {
                        log.debug("skipScheduledExecutionAfterManual not found", e);
                    }
                }

                // recentManualExecutionSj
                triggerBuilder.recentManualExecutionSj(DEFAULT_RECENT_MANUAL_EXECUTION_FOR_TRIGGER);

                // timeZone
                if (jsonObject.has("timeZone") && !jsonObject.isNull("timeZone")) {
                    try {
                        // TimeZone.getTimeZone does not throw for an unknown ID; it returns GMT
                        // instead. So an unrecognised ID yields a GMT trigger rather than reaching
                        // the catch.
                        TimeZone timeZone = TimeZone.getTimeZone(jsonObject.getString("timeZone"));
                        triggerBuilder.timeZone(timeZone);
                    } catch (Exception e) {
                        log.warn("trigger has invalid time zone", e);
                    }
                } else {
                    log.warn("trigger has no time zone");
                }

                // CRON
                if (triggerType != null && triggerType.equals(TriggerEntity.TriggerType.CRON)) {

                    // cronExpression
                    try {
                        String cronExpression = jsonObject.getString("cronExpression");
                        // Surrounding whitespace is trimmed from the stored expression.
                        triggerBuilder.cronExpression(cronExpression.trim());
                    } catch (Exception e) {
                        log.warn("cronExpression not found", e);
                    }

                    // startDate
                    try {
                        // Dates arrive as epoch milliseconds, the same form
                        // getTriggersJsonWithHtml writes with getTime(), so a round trip keeps the
                        // instant; the time zone travels separately.
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    } catch (Exception e) {
                        log.debug("startDate not found", e);
                    }

                    // endDate
                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    } catch (Exception e) {
                        log.debug("endDate not found", e);
                    }

                    // INTERVAL
                } else if (triggerType != null && triggerType.equals(TriggerEntity.TriggerType.INTERVAL)) {

                    // intervalType
                    try {
                        // Both a missing key and an unknown name land in the catch, leaving
                        // intervalType unset.
                        TriggerEntity.IntervalType intervalType = TriggerEntity.IntervalType.valueOf(jsonObject.getString("intervalType"));
                        triggerBuilder.intervalType(intervalType);
                    } catch (Exception e) {
                        log.warn("intervalType not found", e);
                    }

                    // intervalDivider
                    try {
                        // intervalDivider is meaningful only together with intervalType;
                        // getTriggersJsonWithHtml writes it back only when intervalType is set.
                        Integer intervalDivider = jsonObject.getInt("intervalDivider");
                        triggerBuilder.intervalDivider(intervalDivider);
                    } catch (Exception e) {
                        log.warn("intervalDivider not found", e);
                    }

                    // startDate
                    try {
                        // For interval triggers, a missing startDate is logged at warn level
                        // rather than debug as in the cron branch.
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    } catch (Exception e) {
                        log.warn("startDate not found", e);
                    }

                    // endDate
                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    } catch (Exception e) {
                        log.debug("endDate not found", e);
                    }
                } else if (triggerType != null && triggerType.equals(TriggerEntity.TriggerType.RUN_ONCE)) {
                    // RUN_ONCE

                    // executionDate
                    try {
                        // Run-once triggers read only executionDate here; start and end dates sent
                        // for them are ignored.
                        Long executionDate = jsonObject.getLong("executionDate");
                        triggerBuilder.executionDate(new Timestamp(executionDate));
                    } catch (Exception e) {
                        log.warn("executionDate not found", e);
                    }
                } else if (triggerType != null && triggerType.equals(TriggerEntity.TriggerType.WORKFLOW)) {
                    // WORKFLOW

                    // workflowTriggerIssueTypeId
                    try {
                        // Workflow triggers read the issue type id and, for each side, an
                        // all-statuses flag plus a status id. Each of these is read independently,
                        // so any subset may be present.
                        triggerBuilder.workflowTriggerIssueTypeId(jsonObject.getString("workflowTriggerIssueTypeId"));
                    } catch (Exception e) {
                        log.warn("workflowTriggerIssueTypeId not found", e);
                    }

                    // executeOnAllSourceStatuses
                    try {
                        triggerBuilder.executeOnAllSourceStatuses(jsonObject.getBoolean("executeOnAllSourceStatuses"));
                    } catch (Exception e) {
                        log.debug("executeOnAllSourceStatuses not found", e);
                    }

                    // sourceStatusId
                    try {
                        triggerBuilder.sourceStatusId(jsonObject.getString("sourceStatusId"));
                    } catch (Exception e) {
                        log.debug("sourceStatusId not found", e);
                    }

                    // executeOnAllTargetStatuses
                    try {
                        triggerBuilder.executeOnAllTargetStatuses(jsonObject.getBoolean("executeOnAllTargetStatuses"));
                    } catch (Exception e) {
                        log.debug("executeOnAllTargetStatuses not found", e);
                    }

                    // targetStatusId
                    try {
                        triggerBuilder.targetStatusId(jsonObject.getString("targetStatusId"));
                    } catch (Exception e) {
                        log.debug("targetStatusId not found", e);
                    }

                    // startDate
                    try {
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    } catch (Exception e) {
                        log.debug("startDate not found", e);
                    }

                    // endDate
                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    } catch (Exception e) {
                        log.debug("endDate not found", e);
                    }
                }

                // Every object read from the array yields one trigger, even when some of its
                // fields failed to parse.
                getTriggers().add(triggerBuilder.build());
            }
        } catch (JSONException e) {
            // Reached when triggersData is not a JSON array or an element is not an object; the
            // list keeps whatever was added before the failure.
            log.warn("Caught exception while deserializing Triggers", e);
        }
    }

    /**
     * Created lazily and stored in the form context, so the returned list is the live context
     * entry. setTriggers clears and fills it in place, and the next step reads it from the same
     * map. The cast assumes nothing else stored a different type under "triggers".
     */
    public List<Trigger> getTriggers() {
        if (!getFormContext().containsKey("triggers")) {
            getFormContext().put("triggers", new ArrayList<Trigger>());
        }
        return (List<Trigger>) getFormContext().get("triggers");
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Integer calendarId) {
        this.calendarId = calendarId;
    }

    public String getCronEditorComponentHtml() {
        // A fresh bean in daily mode, so the editor always opens on the daily view whatever
        // triggers already exist.
        CronEditorBean cronEditorBean = new CronEditorBean();
        cronEditorBean.setMode("daily");
        CronEditorWebComponent cronEditorWebComponent = new CronEditorWebComponent();
        // "trigger" is the field id the editor's form inputs are named after
        return cronEditorWebComponent.getHtml(cronEditorBean, "trigger");
    }

    @HtmlSafe
    public String getTriggersJsonWithHtml() {
        JSONArray jsonArray = new JSONArray();
        List<TriggerBean> triggerBeans = getTriggerBeans();
        for (TriggerBean triggerBean : triggerBeans) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", triggerBean.getId());
                jsonObject.put("triggerType", triggerBean.getTriggerType());
                jsonObject.put("triggerExpression", triggerBean.getTriggerExpression());
                jsonObject.put("triggerExpressionSummary", triggerBean.getTriggerExpressionSummary());

                jsonObject.put("skipScheduledExecutionAfterManual", triggerBean.isSkipScheduledExecutionAfterManual());
                jsonObject.put("recentManualExecutionSj", triggerBean.isRecentManualExecutionSj());

                if (triggerBean.getCronExpression() != null) {
                    jsonObject.put("cronExpression", triggerBean.getCronExpression());
                }

                if (triggerBean.getTimeZone() != null) {
                    jsonObject.put("timeZone", triggerBean.getTimeZone().getID());
                }

                if (triggerBean.getTimeZoneFormatted() != null) {
                    jsonObject.put("timeZoneFormatted", triggerBean.getTimeZoneFormatted());
                }

                if (triggerBean.getIntervalType() != null) {
                    jsonObject.put("intervalType", triggerBean.getIntervalType());
                    jsonObject.put("intervalDivider", triggerBean.getIntervalDivider());
                }

                if (triggerBean.getExecutionDate() != null) {
                    jsonObject.put("executionDate", triggerBean.getExecutionDate().getTime());
                }

                if (triggerBean.getStartDate() != null) {
                    jsonObject.put("startDate", triggerBean.getStartDate().getTime());
                    jsonObject.put("startDateFormatted", triggerBean.getStartDateFormatted());
                }

                if (triggerBean.getEndDate() != null) {
                    jsonObject.put("endDate", triggerBean.getEndDate().getTime());
                    jsonObject.put("endDateFormatted", triggerBean.getEndDateFormatted());
                }

                if (triggerBean.getWorkflowTriggerIssueTypeId() != null) {
                    jsonObject.put("workflowTriggerIssueTypeId", triggerBean.getWorkflowTriggerIssueTypeId());
                    jsonObject.put("executeOnAllSourceStatuses", triggerBean.getExecuteOnAllSourceStatuses());
                    jsonObject.put("sourceStatusId", triggerBean.getSourceStatusId());
                    jsonObject.put("executeOnAllTargetStatuses", triggerBean.getExecuteOnAllTargetStatuses());
                    jsonObject.put("targetStatusId", triggerBean.getTargetStatusId());
                }
            } catch (JSONException e) {
                // A failed put leaves the object with the keys added so far, and that partial
                // object is still appended below.
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * Recomputed on each call from the form-context triggers; both the JSON getter and the table
     * renderer call it separately.
     */
    public List<TriggerBean> getTriggerBeans() {
        return theSchedulerBeanHelper.getTriggerBeans(getTriggers());
    }

    @HtmlSafe
    public String getTriggersTable() {
        Map<String, Object> dataMap = new HashMap<>();
        // The same map is passed below as both template data and injected data, so the template
        // sees "triggers" either way.
        dataMap.put("triggers", getTriggerBeans());

        StringBuilder renderedResult = new StringBuilder();
        try {
            soyTemplateRenderer.render(renderedResult, "pl.com.tt.jira.plugin.theschedulerpro:soy-resources", "TheScheduler.Templates.TriggerTable.triggerTable", dataMap, dataMap);
        } catch (SoyException e) {
            // On a SoyException, whatever was written to the builder so far is returned, possibly
            // an empty string.
            e.printStackTrace();
        }
        return renderedResult.toString();
    }

    public String getJsDateTimePickerFormat() {
        // The date-time picker format configured in Jira's application properties, for the page's
        // JavaScript date picker.
        return applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_TIME_PICKER_JAVASCRIPT_FORMAT);
    }

    public String getCurrentDate() {
        return issueFieldParamService.getDateTimeFormattedInTimeZoneForLoggedInUser(new Date());
    }

    public long getCurrentTimestampInLoggedUserTimeZone() {
        // Epoch seconds times 1000 gives milliseconds with the sub-second part dropped; for
        // example, 1.75 seconds past the epoch yields 1000. The epoch value is the same in any
        // zone, so the user's zone does not change the number returned.
        return ZonedDateTime.now(timeZoneManager.getLoggedInUserTimeZone().toZoneId()).toEpochSecond() * 1000;
    }

    public String getUserTimeZone() {
        // The logged-in user's zone, formatted by the bean service in the same way the trigger
        // beans format their zones.
        return theSchedulerBeanHelper.getFormattedTimeZone(timeZoneManager.getLoggedInUserTimeZone());
    }

    public Long getProjectId() {
        // Set by an earlier step as a Long; the project helpers below all resolve the project
        // again from this id on every call.
        return (Long) getFormContext().get("projectId");
    }

    public String getProjectKey() {
        return getProjectManager().getProjectObj(getProjectId()).getKey();
    }

    public Boolean isJiraAdministrator() {
        // Whether the current user is a Jira administrator, as judged by the scheduler manager.
        return theSchedulerManager.isAdmin();
    }

    public Boolean isProjectAdministrator() {
        // True when the current user holds ADMINISTER_PROJECTS on the wizard's project.
        return hasProjectPermission(ProjectPermissions.ADMINISTER_PROJECTS, getProjectManager().getProjectObj(getProjectId()));
    }

    public Collection<IssueType> getIssueTypes() {
        // Issue types come from the project's issue type scheme, so only types available in that
        // project are offered.
        return issueTypeSchemeManager.getIssueTypesForProject(getProjectManager().getProjectObj(getProjectId()));
    }

    public String getQuartzCronEditorTutorialLink() {
        return urlService.getQuartzCronEditorTutorialLink();
    }
}
