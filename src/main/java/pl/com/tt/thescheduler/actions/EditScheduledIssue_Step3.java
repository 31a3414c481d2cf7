/*
 * Handles the trigger page of a multi-page scheduled-issue edit form whose state lives in a form
 * context map tied to the form id. doDefault restores the chosen calendar id for display.
 * doExecute rebuilds the trigger list in the form context from the "triggersData" request
 * parameter through setTriggers, then redirects forward or back; on cancel it removes the session
 * entry instead. getTriggers holds the shared list, getTriggerBeans converts it, and
 * getTriggersJsonWithHtml and getTriggersTable render it back to the page as JSON and HTML. The
 * project getters read "projectId" from the same context, so it must be present there.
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
import com.atlassian.jira.util.I18nHelper;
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
import pl.com.tt.thescheduler.model.ao.TriggerEntity.IntervalType;
import pl.com.tt.thescheduler.model.ao.TriggerEntity.TriggerType;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.UrlService;

import webwork.action.ActionContext;

@Scanned
public class EditScheduledIssue_Step3 extends TheSchedulerFormSupport {

    private static final Logger log = LoggerFactory.getLogger(EditScheduledIssue_Step3.class);
    private ApplicationProperties applicationProperties;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private SoyTemplateRenderer soyTemplateRenderer;
    private final TimeZoneManager timeZoneManager;
    private IssueFieldParamService issueFieldParamService;
    private TheSchedulerBeanService theSchedulerBeanHelper;
    private TheSchedulerManager theSchedulerManager;
    /**
     * Calendar chosen on this page; it is bound from the request, copied into the form context
     * under "calendarId" on next or prev, and read back from there in doDefault.
     */
    private Integer calendarId;
    private I18nHelper i18nHelper;
    private final UrlService urlService;

    @Autowired
    public EditScheduledIssue_Step3(
            @ComponentImport PageBuilderService pbs,
            @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport IssueTypeSchemeManager issueTypeSchemeManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
            @ComponentImport TimeZoneManager timeZoneManager,
            IssueFieldParamService issueFieldParamService,
            TheSchedulerBeanService theSchedulerBeanHelper,
            TheSchedulerManager theSchedulerManager,
            @ComponentImport I18nHelper i18nHelper,
            UrlService urlService
    ) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.applicationProperties = applicationProperties;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.timeZoneManager = timeZoneManager;
        this.issueFieldParamService = issueFieldParamService;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.theSchedulerManager = theSchedulerManager;
        this.i18nHelper = i18nHelper;
        this.urlService = urlService;
    }

    @Override
    public String doDefault() throws Exception {
        // Without a form context there is no wizard state to edit, so the page shows an error
        // instead of the input view.
        if(!hasFormContext()) {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return "error";
        }

        // Restored only when the key exists; otherwise calendarId stays null. The cast assumes an
        // Integer was stored under this key.
        if(getFormContext().containsKey("calendarId")) {
            calendarId = (Integer) getFormContext().get("calendarId");
        }

        return "input";
    }

    @Override
    protected String doExecute() throws Exception {

        // Errors include the missing-context message added by doValidation; in that case nothing
        // is written to the form context.
        if(getHasAnyErrors()) return "error";

        // Both navigation branches save the calendar and the triggers before redirecting, so
        // moving between pages keeps unsaved edits in the form context.
        if("next".equalsIgnoreCase(getAction())) {
            getFormContext().put("calendarId", calendarId);
            setTriggers();
            // No "!default" suffix here, so the target action runs its execute path, carrying the
            // same form id.
            return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue.jspa?formId=" + getFormId());
        }
        else if("prev".equalsIgnoreCase(getAction())) {
            getFormContext().put("calendarId", calendarId);
            setTriggers();
            // The "!default" suffix makes the previous page open through its doDefault command
            // rather than its execute path.
            return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue_Step2!default.jspa?formId=" + getFormId());
        }
        else if("cancel".equalsIgnoreCase(getAction())) {
            // Cancel discards the wizard state by removing the session entry "formContext_" plus
            // the form id, then returns to the referring page.
            String referer = getReferer();
            Map<String,Object> sessionMap = ActionContext.getSession();
            sessionMap.remove("formContext_" + getFormId());
            return getRedirect(referer, true);
        }

        // Any other action value renders no view.
        return "none";
    }

    @Override
    protected void doValidation() {
        if(!hasFormContext()) {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }
    }

    /**
     * Replaces the triggers in the form context with those parsed from the first value of the
     * "triggersData" request parameter, which must be present and hold a JSON array. Each element
     * becomes one Trigger; a bad or missing field is logged and skipped so the rest of that
     * trigger still builds. A JSONException from the array or an element stops the loop, keeping
     * only the triggers added so far.
     */
    public void setTriggers() {

        // Clearing first means an empty array leaves no triggers at all instead of keeping the old
        // ones.
        getTriggers().clear();

        Map<String, String[]> parameters = ActionContext.getParameters();
        String triggersDataParam = parameters.get("triggersData")[0];
        try {
            JSONArray jsonArray = new JSONArray(triggersDataParam);
            int numberOfJSONObjects = jsonArray.length();
            for(int i = 0; i < numberOfJSONObjects; ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Trigger.TriggerBuilder triggerBuilder = Trigger.builder();

                //values for all trigger types
                TriggerEntity.TriggerType triggerType = null;
                if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                    try {
                        // The id arrives as a string: "42" becomes 42, while "abc" is logged and
                        // the trigger is built without an id.
                        int triggerId = Integer.parseInt(jsonObject.getString("id"));
                        triggerBuilder.id(triggerId);
                    }
                    catch (Exception e) {
                        log.warn("trigger id has invalid format", e);
                    }
                }
                // Both manual-execution flags are optional; a non-boolean value is logged at debug
                // level and the flag is left unset.
                if (jsonObject.has("skipScheduledExecutionAfterManual") && !jsonObject.isNull("skipScheduledExecutionAfterManual")) {
                    try {
                        triggerBuilder.skipScheduledExecutionAfterManual(jsonObject.getBoolean("skipScheduledExecutionAfterManual"));
                    }
                    catch (Exception e) {
                        log.debug("skipScheduledExecutionAfterManual not found", e);
                    }
                }
                if (jsonObject.has("recentManualExecutionSj") && !jsonObject.isNull("recentManualExecutionSj")) {
                    try {
                        triggerBuilder.recentManualExecutionSj(jsonObject.getBoolean("recentManualExecutionSj"));
                    }
                    catch (Exception e) {
                        log.debug("recentManualExecutionSj not found", e);
                    }
                }

                if (jsonObject.has("timeZone") && !jsonObject.isNull("timeZone")) {
                    try {
                        // TimeZone.getTimeZone returns GMT for an unknown ID instead of throwing,
                        // so an unrecognised zone is stored as GMT.
                        TimeZone timeZone = TimeZone.getTimeZone(jsonObject.getString("timeZone"));
                        triggerBuilder.timeZone(timeZone);
                    }
                    catch (Exception e) {
                        log.warn("trigger has invalid time zone", e);
                    }
                }
                else {
                    // A missing zone is only logged; the trigger is still built without one.
                    log.warn("trigger has no time zone");
                }

                try {
                    // valueOf throws for an unknown or missing name; triggerType then stays null,
                    // none of the type-specific branches below run, and only the common fields are
                    // set.
                    triggerType = TriggerType.valueOf(jsonObject.getString("triggerType"));
                    triggerBuilder.triggerType(triggerType);
                }
                catch (Exception e) {
                    log.warn("triggerType not found", e);
                }

                //CRON trigger type
                if (triggerType != null && triggerType.equals(TriggerType.CRON)) {
                    try {
                        String cronExpression = jsonObject.getString("cronExpression");
                        // Surrounding spaces are trimmed, so " 0 0 12 * * ? " is stored as "0 0 12
                        // * * ?".
                        triggerBuilder.cronExpression(cronExpression.trim());
                    }
                    catch (Exception e) {
                        log.warn("cronExpression not found", e);
                    }

                    try {
                        // Dates are epoch milliseconds, the same form getTriggersJsonWithHtml
                        // writes. A value of 60000 becomes a Timestamp one minute after the epoch.
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    }
                    catch (Exception e) {
                        log.debug("startDate not found", e);
                    }

                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    }
                    catch (Exception e) {
                        log.debug("endDate not found", e);
                    }

                }
                //INTERVAL trigger type
                else if (triggerType != null && triggerType.equals(TriggerType.INTERVAL)) {
                    try {
                        IntervalType intervalType = IntervalType.valueOf(jsonObject.getString("intervalType"));
                        triggerBuilder.intervalType(intervalType);
                    }
                    catch (Exception e) {
                        log.warn("intervalType not found", e);
                    }
                    try {
                        Integer intervalDivider = jsonObject.getInt("intervalDivider");
                        triggerBuilder.intervalDivider(intervalDivider);
                    }
                    catch (Exception e) {
                        log.warn("intervalDivider not found", e);
                    }

                    // Unlike the CRON branch, a missing start date here is logged as a warning,
                    // while the end date stays optional at debug level.
                    try {
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    }
                    catch (Exception e) {
                        log.warn("startDate not found", e);
                    }

                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    }
                    catch (Exception e) {
                        log.debug("endDate not found", e);
                    }
                }
                //RUN_ONCE trigger type
                else if (triggerType != null && triggerType.equals(TriggerType.RUN_ONCE)) {
                    try {
                        // A run-once trigger carries only its execution time, in epoch
                        // milliseconds.
                        Long executionDate = jsonObject.getLong("executionDate");
                        triggerBuilder.executionDate(new Timestamp(executionDate));
                    }
                    catch (Exception e) {
                        log.warn("executionDate not found", e);
                    }
                }
                //WORKFLOW trigger type
                else if (triggerType != null && triggerType.equals(TriggerType.WORKFLOW)) {
                    try {
                        // Each workflow field is read in its own try block, so a missing issue
                        // type or status does not drop the remaining values.
                        triggerBuilder.workflowTriggerIssueTypeId(jsonObject.getString("workflowTriggerIssueTypeId"));
                    }
                    catch (Exception e) {
                        log.warn("workflowTriggerIssueTypeId not found", e);
                    }

                    try {
                        triggerBuilder.executeOnAllSourceStatuses(jsonObject.getBoolean("executeOnAllSourceStatuses"));
                    }
                    catch (Exception e) {
                        log.debug("executeOnAllSourceStatuses not found", e);
                    }

                    try {
                        triggerBuilder.sourceStatusId(jsonObject.getString("sourceStatusId"));
                    }
                    catch (Exception e) {
                        log.debug("sourceStatusId not found", e);
                    }

                    try {
                        triggerBuilder.executeOnAllTargetStatuses(jsonObject.getBoolean("executeOnAllTargetStatuses"));
                    }
                    catch (Exception e) {
                        log.debug("executeOnAllTargetStatuses not found", e);
                    }

                    try {
                        triggerBuilder.targetStatusId(jsonObject.getString("targetStatusId"));
                    }
                    catch (Exception e) {
                        log.debug("targetStatusId not found", e);
                    }

                    try {
                        Long startDate = jsonObject.getLong("startDate");
                        triggerBuilder.startDate(new Timestamp(startDate));
                    }
                    catch (Exception e) {
                        log.debug("startDate not found", e);
                    }

                    try {
                        Long endDate = jsonObject.getLong("endDate");
                        triggerBuilder.endDate(new Timestamp(endDate));
                    }
                    catch (Exception e) {
                        log.debug("endDate not found", e);
                    }
                }

                // Add parsed trigger
                getTriggers().add(triggerBuilder.build());
            }
        } catch (JSONException e) {
            log.warn("Caught exception while deserializing Triggers", e);
        }
    }

    /**
     * Lazily creates the list under "triggers" in the form context, so every caller that uses this
     * form context shares and changes the same instance. The cast assumes only a list of Trigger
     * was stored there.
     */
    public List<Trigger> getTriggers() {
        if(!getFormContext().containsKey("triggers")) {
            getFormContext().put("triggers", new ArrayList<>());
        }
        return (List<Trigger>) getFormContext().get("triggers");
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Integer calendarId) {
        this.calendarId = calendarId;
    }

    /**
     * Builds a fresh cron editor preset to daily mode, independent of any stored trigger, and
     * renders its HTML with "trigger" as the second argument.
     */
    public String getCronEditorComponentHtml() {
        CronEditorBean cronEditorBean = new CronEditorBean();
        cronEditorBean.setMode("daily");
        CronEditorWebComponent cronEditorWebComponent = new CronEditorWebComponent();
        return cronEditorWebComponent.getHtml(cronEditorBean, "trigger");
    }

    @HtmlSafe
    public String getTriggersJsonWithHtml() {
        JSONArray jsonArray = new JSONArray();
        List<TriggerBean> triggerBeans = getTriggerBeans();
        for(TriggerBean triggerBean : triggerBeans) {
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
                    // intervalDivider is written only alongside intervalType, never on its own.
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
                    // All status fields depend on the issue type id and are omitted whenever it is
                    // null.
                    jsonObject.put("workflowTriggerIssueTypeId", triggerBean.getWorkflowTriggerIssueTypeId());
                    jsonObject.put("executeOnAllSourceStatuses", triggerBean.getExecuteOnAllSourceStatuses());
                    jsonObject.put("sourceStatusId", triggerBean.getSourceStatusId());
                    jsonObject.put("executeOnAllTargetStatuses", triggerBean.getExecuteOnAllTargetStatuses());
                    jsonObject.put("targetStatusId", triggerBean.getTargetStatusId());
                }
            } catch (JSONException e) {
                // A JSONException on one trigger is only printed; the partly filled object is
                // still appended below.
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        String result = null;
        result = jsonArray.toString();
        return result;
    }

    public List<TriggerBean> getTriggerBeans() {
        // The beans are rebuilt on each call, so getTriggersJsonWithHtml and getTriggersTable each
        // convert the current list separately.
        return theSchedulerBeanHelper.getTriggerBeans(getTriggers());
    }

    @HtmlSafe
    public String getTriggersTable() {

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("triggers", getTriggerBeans());

        StringBuilder renderedResult = new StringBuilder();

        try {
            soyTemplateRenderer.render(
                    renderedResult,
                    "pl.com.tt.jira.plugin.theschedulerpro:soy-resources",
                    "TheScheduler.Templates.TriggerTable.triggerTable",
                    dataMap, dataMap
            );
        }
        catch (SoyException e) {
            // On a rendering failure, whatever had been written to the buffer, possibly nothing,
            // is returned as the table.
            e.printStackTrace();
        }

        return renderedResult.toString();
    }

    public String getJsDateTimePickerFormat() {
        // Falls back to the property's default value when it is not set.
        return applicationProperties.getDefaultBackedString(APKeys.JIRA_DATE_TIME_PICKER_JAVASCRIPT_FORMAT);
    }

    public String getCurrentDate(){
        return issueFieldParamService.getDateTimeFormattedInTimeZoneForLoggedInUser(new Date());
    }

    public long getCurrentTimestampInLoggedUserTimeZone() {
        // Multiplying epoch seconds by 1000 drops the sub-second part: an instant of
        // 1700000000.750 seconds gives 1700000000000.
        return ZonedDateTime.now(this.timeZoneManager.getLoggedInUserTimeZone().toZoneId()).toEpochSecond() * 1000;
    }

    public String getUserTimeZone() {
        return theSchedulerBeanHelper.getFormattedTimeZone(this.timeZoneManager.getLoggedInUserTimeZone());
    }

    public Long getProjectId() {
        // Every project lookup below resolves the project through this id, which the cast expects
        // to be a Long.
        return (Long) getFormContext().get("projectId");
    }

    public String getProjectKey() {
        return this.getProjectManager().getProjectObj(getProjectId()).getKey();
    }

    public Boolean isJiraAdministrator() {
        return this.theSchedulerManager.isAdmin();
    }

    public Boolean isProjectAdministrator() {
        // Checks the administer-projects permission on the project stored in the form context.
        return this.hasProjectPermission(ProjectPermissions.ADMINISTER_PROJECTS, this.getProjectManager().getProjectObj(getProjectId()));
    }

    public Collection<IssueType> getIssueTypes() {
        // Issue types come from the issue type scheme of the form's project.
        return this.issueTypeSchemeManager.getIssueTypesForProject(this.getProjectManager().getProjectObj(getProjectId()));
    }

    public String getQuartzCronEditorTutorialLink() {
        return this.urlService.getQuartzCronEditorTutorialLink();
    }
}
