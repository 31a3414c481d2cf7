/*
 * Lets a user change chosen fields on several scheduled jobs at once. doDefault reads the
 * comma-separated job ids in selectedForEdit, loads the jobs and checks them. It then stores the
 * jobs (key "selected") and a template issue (key "mutableIssue") in the form context and returns
 * INPUT. The form is built from getIssueFields and getUnavaliableFields, which read both keys, so
 * doDefault must have succeeded before they are called. On submit, doValidation checks the
 * submitted field values; for the "finish" action doExecute then writes them into every stored
 * job's scheduled issue, saves it and reschedules the job.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

import webwork.action.ActionContext;

@Scanned
public class BulkEditSI extends TheSchedulerFormSupport {

    private final TheSchedulerManager theSchedulerManager;

    private final ScheduledJobService scheduledJobService;

    private final FieldWrapperHelper fieldWrapperHelper;

    private final ConstantsManager constantsManager;

    private final IssueFactory issueFactory;

    private final FieldManager fieldManager;

    private final FieldLayoutManager fieldLayoutManager;

    private final FieldScreenRendererFactory fieldScreenRendererFactory;

    private final I18nHelper i18nHelper;

    private final VelocityManager velocityManager;

    private final IssueFieldParamService issueFieldParamHelper;

    private final JobScheduler jobScheduler;

    private final ScheduledIssueService scheduledIssueService;

    private final PermissionService permissionService;

    /**
     * Comma-separated scheduled job ids, filled from the request through setSelectedForEdit and
     * parsed only by getSelected.
     */
    private String selectedForEdit;

    /**
     * Jobs loaded by getSelected; after doDefault passes its checks, the form context carries them
     * to later requests instead of this field.
     */
    private List<ScheduledJob> selectedSJs;

    /**
     * Issue type and project shared by all selected jobs; set only when validateSelected finds no
     * mismatch, and later used to build the template issue.
     */
    private Long commonIssueTypeId;

    private Long commonProjectId;

    @Autowired
    public BulkEditSI(final @ComponentImport PageBuilderService pbs,
                      final @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                      final @ComponentImport ConstantsManager constantsManager,
                      final @ComponentImport IssueFactory issueFactory,
                      final @ComponentImport FieldManager fieldManager,
                      final @ComponentImport FieldLayoutManager fieldLayoutManager,
                      final @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                      final @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                      final @ComponentImport I18nHelper i18nHelper,
                      final @ComponentImport VelocityManager velocityManager,
                      final TheSchedulerManager theSchedulerManager,
                      final ScheduledIssueService scheduledIssueService,
                      final ScheduledJobService scheduledJobService,
                      final FieldWrapperHelper fieldWrapperHelper,
                      final IssueFieldParamService issueFieldParamHelper,
                      final JobScheduler jobScheduler,
                      final PermissionService permissionService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.constantsManager = constantsManager;
        this.issueFactory = issueFactory;
        this.fieldManager = fieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.i18nHelper = i18nHelper;
        this.velocityManager = velocityManager;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.theSchedulerManager = theSchedulerManager;
        this.scheduledJobService = scheduledJobService;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.scheduledIssueService = scheduledIssueService;
        this.jobScheduler = jobScheduler;
        this.permissionService = permissionService;
    }

    /**
     * Each token is parsed with Integer.parseInt, so a non-numeric token throws
     * NumberFormatException. Ids whose job cannot be read are skipped without an error, and a
     * repeated id adds the same job twice; for example "12,15,12" gives three entries.
     */
    private void getSelected() {
        selectedSJs = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(selectedForEdit, ",");
        while (st.hasMoreTokens()) {
            int sjID = Integer.parseInt(st.nextToken());
            ScheduledJob scheduledJob = scheduledJobService.read(sjID);
            if (scheduledJob != null) {
                selectedSJs.add(scheduledJob);
            }
        }
    }

    /**
     * The first job that has a scheduled issue sets the reference issue type and project, and
     * every later job is compared with it. All four flags are gathered before any message is
     * added, so one request can report several problems. For example, jobs with issue types 10, 10
     * and 11 set issueTypeMismatch.
     */
    private void validateSelected() {
        boolean issueTypeMismatch = false, projectMismatch = false, invalidSIData = false, noPermissions = false;
        Long previousIssueTypeId = null, previousProjectId = null;
        if (selectedSJs != null && !selectedSJs.isEmpty()) {
            for (ScheduledJob sj: selectedSJs) {
                // Permission is checked before the null test below, so a job with no scheduled
                // issue can still raise the permission error.
                if (!permissionService.hasPermissionForCurrentUser(sj)) {
                    noPermissions = true;
                }
                AbstractScheduledIssue scheduledIssue = sj.getScheduledIssue();
                if (scheduledIssue == null) {
                    invalidSIData = true;
                    // A job with no scheduled issue takes no part in the issue type or project
                    // comparison.
                    continue;
                }
                if (previousIssueTypeId == null) {
                    previousIssueTypeId = scheduledIssue.getIssueTypeId();
                } else {
                    if (!scheduledIssue.getIssueTypeId().equals(previousIssueTypeId)) {
                        issueTypeMismatch = true;
                    }
                }
                if (previousProjectId == null) {
                    previousProjectId = sj.getProjectId();
                } else {
                    if (!sj.getProjectId().equals(previousProjectId)) {
                        projectMismatch = true;
                    }
                }
            }
            if (noPermissions || issueTypeMismatch || projectMismatch || invalidSIData) {
                if (noPermissions) {
                    getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-bulk-edit-permission"));
                }
                if (issueTypeMismatch) {
                    getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.issue-type-mismatch"));
                }
                if (projectMismatch) {
                    getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.project-mismatch"));
                }
                if (invalidSIData) {
                    getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.invalid-si-data-bulk"));
                }
            } else {
                // This branch is reached only when the list is non-empty and every job had a
                // scheduled issue, so previousIssueTypeId has been set and toString below has a
                // value.
                commonIssueTypeId = previousIssueTypeId;
                commonProjectId = previousProjectId;
                // The issue type is looked up by its id as a string. A null result means the type
                // no longer exists, which is reported as an error even though the common ids have
                // already been stored.
                IssueType issueType = constantsManager.getIssueType(commonIssueTypeId.toString());
                if (issueType == null) {
                    getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.issue-type.deleted-bulk-edit"));
                }
            }
        } else {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-selected"));
        }
    }

    /**
     * The license check comes first, and the form context is filled only after selection and
     * validation pass. An ERROR return therefore leaves nothing for the getters to read.
     */
    @Override
    public String doDefault() throws Exception {
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }
        getSelected();
        validateSelected();
        if (getHasAnyErrors()) {
            return ERROR;
        }

        super.doDefault();
        // A blank issue carrying only the common project and issue type is the template used to
        // pick screens, layouts and field defaults for the form.
        MutableIssue mutableIssue = issueFactory.getIssue();
        mutableIssue.setProjectId(commonProjectId);
        mutableIssue.setIssueTypeId(commonIssueTypeId.toString());
        setMutableIssue(mutableIssue);
        // Storing the list in the form context lets doExecute and the getters reach the same jobs
        // on later requests.
        getFormContext().put("selected", selectedSJs);
        return INPUT;
    }

    /**
     * Errors added by doValidation stop the action here. Any action other than "finish" changes
     * nothing and only clears the context and redirects back.
     */
    @Override
    protected String doExecute() throws Exception {
        if (getHasAnyErrors()) {
            return ERROR;
        }

        if ("finish".equalsIgnoreCase(getAction())) {
            // The list is the one doDefault stored. If it is empty or missing, nothing can be
            // updated.
            List<ScheduledJob> selectedScheduledJobs = (List<ScheduledJob>)getFormContext().get("selected");
            if (selectedScheduledJobs == null || selectedScheduledJobs.isEmpty()) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-selected"));
                return ERROR;
            }
            Map<String, List<Param>> params = new HashMap<>();
            Map<String, Field> fields = new HashMap<>();
            Map<String, String[]> parametersMap = ActionContext.getParameters();
            String[] selectedFieldsID = parametersMap.get("selectedfields");
            if (selectedFieldsID == null || selectedFieldsID.length == 0) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.fields-not-selected"));
                return ERROR;
            }
            // One Field object is built per selected id and is then shared by every job's
            // scheduled issue.
            Arrays.stream(selectedFieldsID).forEach((fieldID) -> {
                OrderableField orderableField = fieldManager.getOrderableField(fieldID);
                Field field = Field.fromOrderableField(orderableField);
                fields.put(fieldID, field);
            });
            // Each parameter of a selected field, that is one whose name starts with the field's id
            // in any case (as "dueDateType" for "duedate"), keeps all of its submitted values, in
            // order, as a list of Param under its own name.
            parametersMap.keySet().stream().filter(paramName -> !paramName.equals("selectedfields")
                    && Arrays.stream(selectedFieldsID).anyMatch(fieldID -> paramName.regionMatches(true, 0, fieldID, 0, fieldID.length()))).forEach((paramName) -> {
                List<Param> paramsList = Arrays.stream(parametersMap.get(paramName)).map(paramValue -> {
                    return new Param(paramName, paramValue);
                }).collect(Collectors.toList());
                params.put(paramName, paramsList);
            });
            // For each job, the scheduled issue is saved first. The job is then unscheduled,
            // updated and scheduled again, so the new schedule is built from the stored data.
            selectedScheduledJobs.stream().forEach((scheduledJob) -> {
                AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
                // putAll replaces only the entries of the selected fields and leaves the job's
                // other params and fields as they were.
                scheduledIssue.getParams().putAll(params);
                scheduledIssue.getFields().putAll(fields);
                scheduledIssueService.update(scheduledIssue);
                jobScheduler.unScheduleJob(scheduledJob.getId());
                scheduledJobService.update(scheduledJob);
                jobScheduler.scheduleJob(scheduledJob.getId());
            });
        }

        // The referer is read before removeFormContext discards the stored jobs and template
        // issue; the getters cannot be used after this point.
        String referer = getReferer();
        removeFormContext();
        return getRedirect(referer);
    }

    /**
     * A missing form context is reported here, so doExecute returns ERROR before touching any job.
     * For "finish", a selected field is validated only if it appears on the template issue's
     * create screen. issuetype and attachment are left out, as they are in getIssueFields. All
     * validated fields share one fieldValuesHolder, so values from earlier fields remain in it
     * when later fields are validated.
     */
    @Override
    protected void doValidation() {
        if (!hasFormContext()) {
            getErrorMessages().add(i18nHelper.getText("pl.com.tt.thescheduler.errors.context.invalid-form"));
        }
        if (getAction() != null && getAction().equalsIgnoreCase("finish")) {
            Map<String, String[]> parametersMap = ActionContext.getParameters();
            String[] selectedFieldsID = parametersMap.get("selectedfields");
            if (selectedFieldsID != null && selectedFieldsID.length != 0) {
                MutableIssue mutableIssue = getMutableIssue();
                Map<String, Object> fieldValuesHolder = new HashMap<>();
                FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(mutableIssue, IssueOperations.CREATE_ISSUE_OPERATION);
                List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
                for(FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem: allFieldScreenRenderLayoutItems) {
                    OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                    String fieldId = orderableField.getId();
                    if(fieldId.equals("issuetype") || fieldId.equals("attachment")) {
                        continue;
                    }
                    for (String selectedFieldID : selectedFieldsID) {
                        if (selectedFieldID.equals(fieldId)) {
                            FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
                            fieldWrapper.populateFromParams(fieldValuesHolder, parametersMap);
                            OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValuesHolder);
                            // Validation errors are reported through this action, which makes
                            // getHasAnyErrors true for doExecute.
                            fieldWrapper.validateParams(operationContext, this, i18nHelper, mutableIssue, fieldScreenRenderLayoutItem);
                        }
                    }
                }
            } else {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.fields-not-selected"));
            }
        }
    }
    
    /**
     * Shortcut that calls the overload with true.
     */
    public List<String> getIssueFields() {
        return getIssueFields(true);
    }

    /**
     * Builds one HTML block per field that is present on every selected job creator's screen. The
     * blocks follow the field order of the first job's screen, which the LinkedHashSet keeps.
     * issuetype and attachment are skipped, so they cannot be bulk edited.
     */
    public List<String> getIssueFields(Boolean forCreator) {
        ArrayList<String> issueFields = new ArrayList<>();
        Set<String> avaliableFieldsIds = new LinkedHashSet<>();
        Set<String> unavaliableFieldsIds = new HashSet<>();
        getFieldsIds(avaliableFieldsIds, unavaliableFieldsIds);
        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");
        for(String fieldId: avaliableFieldsIds) {
            if(fieldId.equals("issuetype") || fieldId.equals("attachment")) {
                continue;
            }
            OrderableField orderableField = fieldManager.getOrderableField(fieldId);
            Map<String, Object> fieldValuesHolder = new HashMap<>();
            FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);
            // Each field starts from the template issue's defaults in a fresh values holder, not
            // from any job's current values.
            fieldWrapper.populateDefaults(fieldValuesHolder, getMutableIssue());
            OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValuesHolder);
            // The layout item of the template issue decides the required flag passed to the
            // wrapper template.
            FieldLayoutItem layoutItem = fieldLayoutManager.getFieldLayout(getMutableIssue()).getFieldLayoutItem(fieldId);
            String fieldHtml = fieldWrapper.getCreateHtml(layoutItem, operationContext, this, getMutableIssue(), displayParameters);
            Map<String, Object> velocityContext = new HashMap<>();
            velocityContext.put("i18n", i18nHelper);
            velocityContext.put("issueFieldHTML", fieldHtml);
            velocityContext.put("fieldId", fieldId);
            velocityContext.put("fieldName", orderableField.getName());
            velocityContext.put("isRequired", layoutItem.isRequired());
            // The field's create HTML, its name and its required flag are wrapped in
            // BulkEditFieldWrapper.vm, and the rendered body is one entry of the returned list.
            String template = velocityManager.getBody("/templates/fields/", "BulkEditFieldWrapper.vm", velocityContext);
            issueFields.add(template);
        }
        return issueFields;
    }

    @HtmlSafe
    public List<String> getUnavaliableFields() {
        Set<String> avaliableFieldsIds = new HashSet<>();
        Set<String> unavaliableFieldsIds = new HashSet<>();
        getFieldsIds(avaliableFieldsIds, unavaliableFieldsIds);
        List<String> unavaliableList = new LinkedList<>();
        for (String fieldID: unavaliableFieldsIds) {
            unavaliableList.add(fieldManager.getOrderableField(fieldID).getName());
        }
        return unavaliableList;
    }

    public void setSelectedForEdit(String selectedForEdit) {
        this.selectedForEdit = selectedForEdit;
    }
    
    /**
     * Counts the stored list, so a job selected twice counts twice.
     */
    public int getSelectedAmount() {
        return ((List<ScheduledJob>)getFormContext().get("selected")).size();
    }

    public List<String> getSelectedNames() {
        List<String> names = new LinkedList<>();
        List<ScheduledJob> scheduledJobs = (List<ScheduledJob>)getFormContext().get("selected");
        for(ScheduledJob sj: scheduledJobs) {
            names.add(sj.getName());
        }
        return names;
    }

    /**
     * Template issue stored by doDefault; this is null until doDefault has stored it.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue)getFormContext().get("mutableIssue");

    }

    private void setMutableIssue(MutableIssue mutableIssue) {
        getFormContext().put("mutableIssue", mutableIssue);
    }

    // Keeps in avaliableFields the fields present on every selected job creator's screen; the rest go to unavaliableFields.
    private void getFieldsIds(Set<String> avaliableFields, Set<String> unavaliableFields) {
        List<ScheduledJob> selected = (List<ScheduledJob>)getFormContext().get("selected");
        for(ScheduledJob sj: selected) {
            ApplicationUser creator = issueFieldParamHelper.getSJCreator(sj);
            // Each job's screen is rendered for that job's creator, so the result depends on what
            // each creator can see on the template issue.
            FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(creator, getMutableIssue());
            List<FieldScreenRenderLayoutItem> allFieldScreenRenderLayoutItems = fieldScreenRenderer.getAllScreenRenderItems();
            // The first job seeds the available set with every field on its screen. For example,
            // job A with {summary, duedate, priority} gives available = {summary, duedate,
            // priority}.
            if(avaliableFields.isEmpty()) {
                for (FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : allFieldScreenRenderLayoutItems) {
                    String fieldId = fieldScreenRenderLayoutItem.getOrderableField().getId();
                    avaliableFields.add(fieldId);
                }
                continue;
            }
            // For a later job B with {summary, labels}, labels is not available and goes to
            // unavaliableFields, while duedate and priority are missing from B. The iterator below
            // then removes them, leaving available = {summary} and unavailable = {labels, duedate,
            // priority}.
            Set<String> currentIssueFieldsIds = new HashSet<>();
            for(FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem: allFieldScreenRenderLayoutItems) {
                String fieldId = fieldScreenRenderLayoutItem.getOrderableField().getId();
                currentIssueFieldsIds.add(fieldId);
                if(!avaliableFields.contains(fieldId)) {
                    unavaliableFields.add(fieldId);
                }
            }
            // Iterator.remove is used so that entries can be dropped from the set while it is
            // being traversed.
            for(Iterator<String> iterator = avaliableFields.iterator(); iterator.hasNext();) {
                String id = iterator.next();
                if(!currentIssueFieldsIds.contains(id)) {
                    unavaliableFields.add(id);
                    iterator.remove();
                }
            }
        }
    }
}
