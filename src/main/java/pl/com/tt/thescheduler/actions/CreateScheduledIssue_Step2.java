/*
 * Runs the second step of a multi-step form that sets up a scheduled issue: it renders the
 * create-screen fields, validates what was submitted and moves between steps. All state lives in a
 * per-form context map from the base class, which holds the mutable issue, the field values
 * holder, the submitted parameters and a list of Param pairs. On "next", doValidation fills the
 * context and validates each field. doExecute then applies the values to the issue, flattens the
 * parameters into Params and redirects to step 3. "prev" returns to step 1, and "cancel" removes
 * the form's session entry.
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

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.service.UrlService;

import webwork.action.ActionContext;

/**
 * Form context entries are cast on read without checks, so an earlier step must already have
 * stored the mutable issue, the field values holder and the creator key under the keys used here.
 */
@Scanned
public class CreateScheduledIssue_Step2 extends TheSchedulerFormSupport {
    private ApplicationProperties applicationProperties;
    private FieldWrapperHelper fieldWrapperHelper;
    private I18nHelper i18nHelper;
    private UserManager userManager;
    private final UrlService urlService;
    /**
     * Kept both here and under the same key in the form context, so the value survives across
     * requests of the same form.
     */
    private String initialIssueStatusId;

    private boolean setCustomInitialStatus;

    /**
     * The Jira components come in through ComponentImport; FieldWrapperHelper and UrlService are
     * the plugin's own beans.
     */
    @Autowired
    public CreateScheduledIssue_Step2(@ComponentImport PageBuilderService pbs,
                                      @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                                      @ComponentImport ApplicationProperties applicationProperties,
                                      @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                                      @ComponentImport I18nHelper i18nHelper,
                                      @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                      @ComponentImport UserManager userManager,
                                      FieldWrapperHelper fieldWrapperHelper, UrlService urlService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.applicationProperties = applicationProperties;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.i18nHelper = i18nHelper;
        this.userManager = userManager;
        this.urlService = urlService;
    }

    @Override
    public String doDefault() throws Exception {
        // Without a form context there is nothing to edit, so the page shows an error instead of
        // the input form.
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
            return ERROR;
        }
        // If a value was saved on an earlier visit, the field is restored from it; otherwise the
        // field's current value is written so the key exists afterwards (null for the status id on
        // a first visit).
        if (getFormContext().containsKey("initialIssueStatusId")) {
            this.initialIssueStatusId = (String) getFormContext().get("initialIssueStatusId");
        } else {
            getFormContext().put("initialIssueStatusId", initialIssueStatusId);
        }

        // The same restore-or-store rule applies to the flag; on a first visit the stored value is
        // false.
        if (getFormContext().containsKey("setCustomInitialStatus")) {
            this.setCustomInitialStatus = (boolean) getFormContext().get("setCustomInitialStatus");
        } else {
            getFormContext().put("setCustomInitialStatus", setCustomInitialStatus);
        }

        return INPUT;
    }

    protected String doExecute() throws Exception {
        // Errors gathered in doValidation stop the step here, before the issue is touched.
        if (getHasAnyErrors()) {
            return ERROR;
        }
        // Action names match case-insensitively; a null action matches none of the branches and
        // ends in "none".
        if ("next".equalsIgnoreCase(getAction())) {
            // Fields are rendered for the user whose key is stored as the scheduled issue's
            // creator, not for the user who is logged in.
            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(
                    userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")),
                    getMutableIssue()
            );
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                String fieldId = orderableField.getId();
                // Issue type and attachment are left out here, in validation and in rendering
                // alike, so the three loops cover the same fields.
                if (!fieldId.equals("issuetype") && !fieldId.equals("attachment")) {
                    FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                    // Values come from the request without the two initial-status parameters, are
                    // placed in the shared holder, and are then written into the issue stored in
                    // the context.
                    fieldWrapper.populateFromParams(getFieldValuesHolder(), getIssueFieldsParameter());
                    fieldWrapper.updateIssue(fieldScreenRenderLayoutItem.getFieldLayoutItem(), getMutableIssue(), getFieldValuesHolder());
                }
            }
            // The list is emptied first, so each "next" rebuilds the pairs from this request
            // instead of adding to those from an earlier submit.
            getParams().clear();
            Map<String, String[]> parametersMap = getIssueFieldsParameter();
            Set<String> parametersKeys = parametersMap.keySet();
            for (String parameterKey : parametersKeys) {
                String[] parameterValues = parametersMap.get(parameterKey);
                if (parameterValues != null) {
                    // Each value becomes its own Param; a key with the values ["a", "b"] gives two
                    // Params with the same key.
                    for (String parameterValue : parameterValues) {
                        Param param = new Param(parameterKey, parameterValue);
                        getParams().add(param);
                    }
                }
            }
            Boolean allowUnassignedIssues = applicationProperties.getOption("jira.option.allowunassigned");
            String[] assignee = parametersMap.get("assignee");
            // This runs only when the request has no assignee key at all and the option forbids
            // unassigned issues; then an assignee Param with the value "-1" is added.
            if (assignee == null && !allowUnassignedIssues) {
                Param param = new Param("assignee", "-1");
                getParams().add(param);
            }
            // The formId in the query string lets step 3 find the same form context.
            return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step3!default.jspa?formId=" + getFormId());
        } else if ("prev".equalsIgnoreCase(getAction())) {
            return getRedirect("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step1!default.jspa?formId=" + getFormId());
        } else if ("cancel".equalsIgnoreCase(getAction())) {
            String referer = getReferer();
            Map<String, Object> sessionMap = ActionContext.getSession();
            // Removing this session entry throws away all state collected for the form.
            sessionMap.remove("formContext_" + getFormId());
            return getRedirect(referer, true);
        }
        return "none";
    }

    @Override
    protected void doValidation() {
        // The error is recorded, but validation goes on, and the error later stops doExecute.
        if (!hasFormContext()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }

        Map<String, String[]> formParameters = ActionContext.getParameters();
        Map<String, String[]> issueFieldsParameters = getIssueFieldsParameter();

        // The request must carry this parameter. parseBoolean gives true only for "true" in any
        // letter case, so every other value counts as false.
        boolean setCustomInitialStatus = Boolean.parseBoolean(formParameters.get("setCustomInitialStatus")[0]);
        getFormContext().put("setCustomInitialStatus", setCustomInitialStatus);
        setSetCustomInitialStatus(setCustomInitialStatus);

        // The status id is read and stored only when the flag is on; otherwise any id saved
        // earlier stays in the context.
        if (setCustomInitialStatus) {
            String initialIssueStatusId = formParameters.get("initialIssueStatusId")[0];
            getFormContext().put("initialIssueStatusId", initialIssueStatusId);
            setInitialIssueStatusId(initialIssueStatusId);
        }

        // A copy of the filtered parameters is kept, so getIssueFields can redraw the form with
        // the submitted values when validation fails.
        getFormContext().put("parameters", new HashMap<String, String[]>(issueFieldsParameters));
        if (getAction() != null && getAction().equalsIgnoreCase("next")) {
            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(
                    userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")),
                    getMutableIssue()
            );
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                String fieldId = orderableField.getId();
                if (!fieldId.equals("issuetype") && !fieldId.equals("attachment")) {
                    FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                    // Unlike doExecute, validation fills the holder from the full request
                    // parameters, including the two initial-status keys.
                    fieldWrapper.populateFromParams(getFieldValuesHolder(), ActionContext.getParameters());
                    // Each field is validated as part of a create-issue operation whose context
                    // wraps the shared holder; this action and the current issue are passed along.
                    OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
                    fieldWrapper.validateParams(operationContext, this, i18nHelper, getMutableIssue(), fieldScreenRenderLayoutItem);
                }
            }
        }
    }

    /**
     * The list is created on first use and kept in the form context, so Params added in one
     * request are still there in the next.
     */
    public List<Param> getParams() {
        if (!getFormContext().containsKey("params")) {
            getFormContext().put("params", new ArrayList<Param>());
        }
        return (List<Param>) getFormContext().get("params");
    }

    /**
     * Returns one HTML fragment per field; HtmlSafe marks the strings so Velocity does not escape
     * the markup.
     */
    @HtmlSafe
    public List<String> getIssueFields() {
        ArrayList<String> issueFields = new ArrayList<>();
        Map<String, String[]> parameters = (Map<String, String[]>) getFormContext().get("parameters");
        // The first render of the step may have no saved parameters, so an empty map is stored and
        // every field falls through to the branch without submitted values.
        if (parameters == null) {
            parameters = new HashMap<>();
            getFormContext().put("parameters", parameters);
        }
        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(
                userManager.getUserByKey((String) getFormContext().get("scheduledIssueCreatorKey")),
                getMutableIssue()
        );
        List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
        for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            String fieldId = orderableField.getId();
            if (!(fieldId.equals("issuetype") || fieldId.equals("attachment"))) {
                Map<String, Object> displayParameters = new HashMap<>();
                displayParameters.put("theme", "aui");
                FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                // Submitted values win. Without them, defaults are loaded unless the context has a
                // preSelectedIssueId key, in which case the holder keeps whatever it already
                // holds.
                if (fieldWrapper.hasParam(parameters)) {
                    fieldWrapper.populateFromParams(getFieldValuesHolder(), parameters);
                } else {
                    Boolean preSelectedIssueId = getFormContext().containsKey("preSelectedIssueId");
                    if (!preSelectedIssueId) {
                        fieldWrapper.populateDefaults(getFieldValuesHolder(), getMutableIssue());
                    }
                }
                OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, getFieldValuesHolder());
                // Every field is drawn with the AUI theme in the create-issue operation context.
                String fieldHtml = fieldWrapper.getCreateHtml(fieldScreenRenderLayoutItem.getFieldLayoutItem(), operationContext, this, getMutableIssue(), displayParameters);
                issueFields.add(fieldHtml);
            }
        }
        return issueFields;
    }

    public String getParentIssueKey() {
        return (String) getFormContext().get("parentIssueKey");
    }

    public Boolean isCreateAsSubtask() {
        return (Boolean) getFormContext().get("createAsSubtask");
    }

    /**
     * Returns true only when a saved assignee entry exists and its first value is empty:
     * {"assignee": [""]} gives true, while {"assignee": ["x"]}, an empty array or no assignee key
     * gives false.
     */
    public Boolean isIssueUnassigned() {
        Map<String, String[]> params = (Map<String, String[]>) getFormContext().get("parameters");
        if (params == null) {
            return false;
        } else {
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                // Only the first assignee entry found decides the result; once it is found, the
                // loop returns without checking further keys.
                if (entry.getKey().equals("assignee")) {
                    // when assignee is not selected, jira creates entry with empty string
                    if (entry.getValue().length > 0 && entry.getValue()[0].isEmpty()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * This issue object is shared across requests through the context, so changes made by
     * doExecute stay on it for later steps.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    /**
     * The holder is one map in the context, filled by populate calls and read when values are
     * applied and when fields are rendered.
     */
    public Map<String, Object> getFieldValuesHolder() {
        return (Map<String, Object>) getFormContext().get("fieldValuesHolder");
    }

    private void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        getFormContext().put("fieldValuesHolder", fieldValuesHolder);
    }

    public String getSummaryVariablesDocumentationLink() {
        return urlService.getSummaryVariablesDocumentationLink();
    }

    // here are not returned fields which we have in form context
    private Map<String, String[]> getIssueFieldsParameter() {
        // Builds a new map from the request parameters without the two initial-status keys, which
        // are kept separately in the form context. Collectors.toMap throws if any parameter value
        // is null.
        Map<String, String[]> parameters = ActionContext.getParameters();
        List<String> fieldNamesToSkip = Arrays.asList("initialIssueStatusId", "setCustomInitialStatus");

        return parameters.entrySet().stream()
                .filter(t -> !fieldNamesToSkip.contains(t.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void setInitialIssueStatusId(String initialIssueStatusId) {
        this.initialIssueStatusId = initialIssueStatusId;
    }

    public String getInitialIssueStatusId() {
        return initialIssueStatusId;
    }

    /**
     * doValidation calls this with the parsed flag, and the field then matches the form context
     * for the rest of the request.
     */
    public void setSetCustomInitialStatus(boolean setCustomInitialStatus) {
        this.setCustomInitialStatus = setCustomInitialStatus;
    }

    public boolean isSetCustomInitialStatus() {
        return this.setCustomInitialStatus;
    }
}
