/*
 * Runs the second page of a multi-step wizard that edits a scheduled issue. The page renders the
 * issue's create-screen fields as the scheduled issue's creator would see them, validates the
 * submitted values while acting as that creator, and then turns them into a list of Param objects.
 * All state across requests lives in the shared form context map: the job, the creator key, the
 * mutable issue, the field values holder, the raw parameters, the Param list and the
 * initial-status choice. doValidation runs before doExecute, and doExecute stops on any recorded
 * error before redirecting to step three, back to step one, or off the wizard on cancel.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.UrlService;
import pl.com.tt.thescheduler.service.ValidationService;

import webwork.action.ActionContext;

/**
 * Webwork action for this step; most of its getters read the form context rather than fields, so
 * the view and later steps see the same values.
 */
@Scanned
public class EditScheduledIssue_Step2 extends TheSchedulerFormSupport
{

    private FieldWrapperHelper fieldWrapperHelper;
    private ApplicationProperties applicationProperties;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private IssueFieldParamService issueFieldParamHelper;
    private UserManager userManager;
    private I18nHelper i18nHelper;
    private ValidationService validationService;
    private final UrlService urlService;
    /**
     * These two values are copied into the form context under matching keys, because a new action
     * instance is created for each request and would otherwise lose them.
     */
    private String initialIssueStatusId;
    private boolean setCustomInitialStatus;

    @Autowired
    public EditScheduledIssue_Step2(
            @ComponentImport PageBuilderService pbs,
            @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            I18nHelper i18nHelper,
            FieldWrapperHelper fieldWrapperHelper,
            IssueFieldParamService issueFieldParamHelper,
            ValidationService validationService,
            UrlService urlService)
    {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.applicationProperties = applicationProperties;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.i18nHelper = i18nHelper;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.validationService = validationService;
        this.urlService = urlService;

    }

    /**
     * Restores the initial-status choice from the form context, or seeds the context with the
     * current field values (possibly null and false) on the first visit. It re-validates a chosen
     * custom status so that an id which is no longer available shows an error as soon as the form
     * opens.
     */
    @Override
    public String doDefault() throws Exception
    {
        if(!hasFormContext())
        {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return "error";
        }
        if (getFormContext().containsKey("initialIssueStatusId")) {
            initialIssueStatusId = (String) getFormContext().get("initialIssueStatusId");
        } else {
            getFormContext().put("initialIssueStatusId", initialIssueStatusId);
        }

        if (getFormContext().containsKey("setCustomInitialStatus")) {
            setCustomInitialStatus = (Boolean) getFormContext().get("setCustomInitialStatus");
        } else {
            getFormContext().put("setCustomInitialStatus", setCustomInitialStatus);
        }

        if (setCustomInitialStatus) {
            validateSetInitialStatus(initialIssueStatusId);
        }

        return "input";
    }

    /**
     * Chooses a route by the submitted action: "next" commits the field values, "prev" and
     * "cancel" navigate away, and anything else returns "none".
     */
    @Override
    protected String doExecute() throws Exception
    {

        // Errors recorded by doValidation, including the initial-status check, end the request
        // here before any issue or Param state is changed.
        if(getHasAnyErrors())
        {
            return "error";
        }

        if("next".equalsIgnoreCase(getAction()))
        {
            // The renderer is built for the scheduled issue's creator, not the logged-in user, so
            // the fields applied are the ones on the creator's screen.
            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")), getMutableIssue());
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();

            for (final FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems)
            {
                final OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                final String fieldId = orderableField.getId();
                // Issue type and attachments are left out of every field loop in this class; the
                // rest of the wizard never handles them through field wrappers.
                if(fieldId.equals("issuetype") || fieldId.equals("attachment"))
                {
                    continue;
                }
                final FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                // The values are first moved from the filtered request parameters into the holder,
                // then from the holder onto the mutable issue kept in the form context, so the
                // issue carries them into the next step.
                fieldWrapper.populateFromParams(getFieldValuesHolder(), getIssueFieldsParameter());
                fieldWrapper.updateIssue(fieldScreenRenderLayoutItem.getFieldLayoutItem(), getMutableIssue(), getFieldValuesHolder());
            }
            // Clearing first makes a second "next" replace the stored Params instead of adding to
            // them; the list is the one held in the form context.
            getParams().clear();
            Map<String, String[]> parametersMap = getIssueFieldsParameter();
            Set<String> parametersKeys = parametersMap.keySet();
            // Each value becomes its own Param, so a field submitted with two values yields two
            // Params with the same key.
            for (String parameterKey : parametersKeys)
            {
                String[] parameterValues = parametersMap.get(parameterKey);
                if (parameterValues != null)
                {
                    for (String parameterValue : parameterValues)
                    {
                        Param param = new Param(parameterKey, parameterValue);
                        getParams().add(param);
                    }
                }
            }

            // Assignee resolution, traced: if the request has no assignee and the stored scheduled
            // issue has an assignee user1, Param("assignee","user1") is added. If it has none and
            // unassigned issues are disallowed, Param("assignee","-1") is added. If unassigned
            // issues are allowed, no assignee Param is added. Only the first submitted value is
            // used here.
            Boolean allowUnassignedIssues = applicationProperties.getOption("jira.option.allowunassigned");
            String[] assignee = parametersMap.get("assignee");
            // No assignee in the submitted params: fall back to the assignee stored with the scheduled issue
            if(assignee == null)
            {
                ScheduledJob scheduledJob = (ScheduledJob) getFormContext().get("scheduledJob");
                AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
                ApplicationUser assigneeUser = issueFieldParamHelper.getAssignee(scheduledIssue);
                if(assigneeUser != null)
                {
                    assignee = new String[1];
                    assignee[0] = assigneeUser.getName();
                }
            }
            // Then add assignee if exists
            if(assignee != null)
            {
                Param param =  new Param("assignee", assignee[0]);
                getParams().add(param);
            }
            else if(!allowUnassignedIssues)
            {
                // Unassigned issues are not allowed, so use the "-1" assignee value instead
                Param param =  new Param("assignee", "-1");
                getParams().add(param);
            }
            // Each redirect carries formId so the target step loads the same form context.
            return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue_Step3!default.jspa?formId="+getFormId());
        }
        else if("prev".equalsIgnoreCase(getAction()))
        {
            return getRedirect("/secure/pl.com.tt.thescheduler.EditScheduledIssue_Step1!default.jspa?formId="+getFormId());
        }
        else if("cancel".equalsIgnoreCase(getAction()))
        {
            // The referer is read before the session entry for this form is removed. Removing it
            // discards all wizard state for this formId.
            final String referer = getReferer();
            Map<String, Object> sessionMap = (Map) ActionContext.getSession();
            sessionMap.remove("formContext_"+getFormId());
            return getRedirect(referer, true);
        }

        return "none";
    }

    /**
     * Reads the initial-status choice, stores a copy of the submitted field values, and on "next"
     * validates each screen field as the creator. The stored copy is made for every action, so
     * returning to this step re-renders what was typed.
     */
    @Override
    protected void doValidation()
    {

        if(!hasFormContext())
        {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }

        Map<String, String[]> formParameters = ActionContext.getParameters();
        Map<String, String[]> issueFieldsParameters = getIssueFieldsParameter();

        // The checkbox is read from the raw request parameters, because getIssueFieldsParameter
        // removes this key. Boolean.parseBoolean gives true only for "true" in any letter case;
        // any other value gives false.
        String[] setCustomInitialStatusParam = formParameters.get("setCustomInitialStatus");
        boolean setCustomInitialStatus = Boolean.parseBoolean(setCustomInitialStatusParam[0]);
        this.setSetCustomInitialStatus(setCustomInitialStatus);
        getFormContext().put("setCustomInitialStatus", setCustomInitialStatus);

        // The status id is read and validated only when a custom status is chosen; otherwise the
        // previously stored id is left untouched.
        if (setCustomInitialStatus) {
            this.setInitialIssueStatusId(formParameters.get("initialIssueStatusId")[0]);
            getFormContext().put("initialIssueStatusId", initialIssueStatusId);
            validateSetInitialStatus(initialIssueStatusId);
        }

        // put all issue fields in a modifiable map
        getFormContext().put("parameters", new HashMap<String, String[]>(issueFieldsParameters));

        if ("next".equalsIgnoreCase(getAction()))
        {

            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")), getMutableIssue());
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            
            for (final FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems)
            {
                final OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                final String fieldId = orderableField.getId();
                if(fieldId.equals("issuetype") || fieldId.equals("attachment"))
                {
                    continue;
                }
                final FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                // During validation the holder is populated from the full request parameters.
                // doExecute uses the filtered map instead.
                fieldWrapper.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());


                final OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
                // The logged-in user is switched to the creator for the duration of
                // validateParams, so checks that depend on the current user run as the creator.
                // The finally block restores the original user even if validation throws.
                ApplicationUser originalLoggedInUser = jiraAuthenticationContext.getLoggedInUser();
                ApplicationUser creatorApplicationuser = userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey"));
                try
                {
                    jiraAuthenticationContext.setLoggedInUser(creatorApplicationuser);
                    fieldWrapper.validateParams(operationContext, this, i18nHelper, getMutableIssue(), fieldScreenRenderLayoutItem);
                }
                finally
                {
                   jiraAuthenticationContext.setLoggedInUser(originalLoggedInUser);
                }

            }
        }

    }

    /**
     * Records an error under "initialStatusId" when the id is blank or the validation service
     * reports it unavailable for this job. The service is queried before the blank check.
     */
    private void validateSetInitialStatus(String initialIssueStatusId) {
        ScheduledJob scheduledJob = (ScheduledJob) getFormContext().get("scheduledJob");
        boolean isInitialStatusAvailable = validationService.isInitialStatusAvailable(scheduledJob.getId(), initialIssueStatusId);

        if (StringUtils.isBlank(initialIssueStatusId) || !isInitialStatusAvailable) {
            getErrors().put("initialStatusId", getText("pl.com.tt.thescheduler.errors.scheduled-issue-initial-status-error"));
        }
    }

    /**
     * Creates the Param list in the form context on first use. Callers get the stored list itself,
     * so add and clear change the shared state.
     */
    public List<Param> getParams()
    {
        if(!getFormContext().containsKey("params"))
        {
            getFormContext().put("params", new ArrayList<Param>());
        }
        return (List<Param>) getFormContext().get("params");
    }

    /**
     * Builds create-mode HTML for each field on the creator's screen. For every field, saved
     * parameters take precedence. Without them the field gets defaults from the mutable issue,
     * unless the context has a "preSelectedIssueId" key, in which case the holder is left as it
     * is.
     */
    @HtmlSafe
    public List<String> getIssueFields()
    {
        List<String> issueFields = new ArrayList<>();
        Map<String, String[]> parameters = (Map<String, String[]>) getFormContext().get("parameters");
        // Creates and stores an empty parameters map when none exists, so hasParam is false for
        // every field and the defaults branch applies.
        if(parameters == null)
        {
            parameters = new HashMap<>();
            getFormContext().put("parameters", parameters);
        }
        ScheduledJob scheduledJob = (ScheduledJob) getFormContext().get("scheduledJob");
        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")), getMutableIssue());
        List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
        for (final FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems)
        {
            final OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            final String fieldId = orderableField.getId();
            if(fieldId.equals("issuetype") || fieldId.equals("attachment"))
            {
                continue;
            }
            Map<String, Object> displayParameters = new HashMap<>();
            displayParameters.put("theme", "aui");
            final FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
            if(fieldWrapper.hasParam(parameters))
            {
                fieldWrapper.populateFromParams(getFieldValuesHolder(), parameters);
            }
            else
            {
                Boolean preSelectedIssueId = getFormContext().containsKey("preSelectedIssueId");
                if(!preSelectedIssueId)
                {
                    fieldWrapper.populateDefaults(getFieldValuesHolder(), getMutableIssue());
                }
            }
            OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());

            final String fieldHtml = fieldWrapper.getCreateHtml(fieldScreenRenderLayoutItem.getFieldLayoutItem(), operationContext, this, getMutableIssue(), displayParameters);
            issueFields.add(fieldHtml);
        }

        return issueFields;
    }

    /**
     * Returns the fields present on the creator's screen but missing from the current user's
     * screen. For example, with current {summary, priority} and creator {summary, duedate}, the
     * result is {duedate}.
     */
    @HtmlSafe
    public Map<String, String> getBlockFields()
    {
        ApplicationUser currentUser = getLoggedInUser();
        ApplicationUser creatorUser = userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey"));

        return mapOfNotDuplicatedEntry(getFieldsMap(currentUser), getFieldsMap(creatorUser));
    }

    /**
     * Returns the opposite difference to getBlockFields: fields the current user's screen has and
     * the creator's lacks. In the same example, the result is {priority}.
     */
    @HtmlSafe
    public Map<String, String> getUnavaliableFields()
    {
        ApplicationUser currentUser = getLoggedInUser();
        ApplicationUser creatorUser = userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey"));

        return mapOfNotDuplicatedEntry(getFieldsMap(creatorUser), getFieldsMap(currentUser));
    }

    /**
     * Keeps only the entries of comparedMap whose keys are absent from baseMap, as id-to-name
     * pairs. Duplicate keys cannot reach toMap because the source is already a map.
     */
    private Map<String, String> mapOfNotDuplicatedEntry(Map<String, String> baseMap, Map<String, String> comparedMap)
    {
        return comparedMap.entrySet().stream()
                .filter(s -> !baseMap.containsKey(s.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Maps each field id on the given user's screen to its display name. Unlike the other loops,
     * it keeps issue type and attachment. It also makes sure a parameters map exists in the
     * context.
     */
    public Map<String, String> getFieldsMap(ApplicationUser user)
    {
        Map<String, String> fieldsIds = new HashMap<>();
        Map<String, String[]> parameters = (Map<String, String[]>) getFormContext().get("parameters");
        if(parameters == null)
        {
            parameters = new HashMap<>();
            getFormContext().put("parameters", parameters);
        }

        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(user, getMutableIssue());
        List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems)
        {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            fieldsIds.put(orderableField.getId(), orderableField.getName());

        }

        return fieldsIds;
    }

    /**
     * Compares the current creator key with the one recorded as the original; a null original
     * counts as changed.
     */
    public boolean hasCreatorChanged() {
        String originalCreatorKey = (String) getFormContext().get("originalCreatorKey");
        String newCreatorKey = (String) getFormContext().get("scheduledIssueCreatorKey");
        return !newCreatorKey.equals(originalCreatorKey);
    }

    public String getParentIssueKey()
    {
        return (String) getFormContext().get("parentIssueKey");
    }

    public Boolean isCreateAsSubtask()
    {
        return (Boolean) getFormContext().get("createAsSubtask");
    }

    /**
     * Returns true only when the stored parameters have an "assignee" entry whose first value is
     * an empty string, for example {"assignee": [""]}. A missing map, a missing key or an empty
     * array gives false.
     */
    public Boolean isIssueUnassigned()
    {
        Map<String, String[]> params = (Map<String, String[]>) getFormContext().get("parameters");
        if(params == null)
        {
            return false;
        }
        for (Map.Entry<String, String[]> entry : params.entrySet())
        {
            if(entry.getKey().equals("assignee"))
            {
                if(entry.getValue().length > 0 && entry.getValue()[0].isEmpty())
                {
                    return true;
                }
                return false;
            }
        }
        
        return false;
    }

    /**
     * The issue and the holder live only in the form context, so every step working on the same
     * formId shares and mutates the same objects.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>) getFormContext().get("fieldValuesHolder");
    }

    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

    public String getSummaryVariablesDocumentationLink() {
        return urlService.getSummaryVariablesDocumentationLink();
    }

    /**
     * Rebuilt from the current request on every call, without the two initial-status keys, so
     * those keys never become issue field values or Params.
     */
    private Map<String, String[]> getIssueFieldsParameter() {
        Map<String, String[]> parameters = ActionContext.getParameters();
        List<String> fieldNamesToSkip = Arrays.asList("initialIssueStatusId", "setCustomInitialStatus");
        return parameters
                .entrySet()
                .stream()
                .filter(t -> !fieldNamesToSkip.contains(t.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void setInitialIssueStatusId(String initialIssueStatusId) {
        this.initialIssueStatusId = initialIssueStatusId;
    }

    public String getInitialIssueStatusId() {
        return initialIssueStatusId;
    }

    public void setSetCustomInitialStatus(boolean setCustomInitialStatus) {
        this.setCustomInitialStatus = setCustomInitialStatus;
    }

    public boolean isSetCustomInitialStatus() {
        return  setCustomInitialStatus;
    }

}
