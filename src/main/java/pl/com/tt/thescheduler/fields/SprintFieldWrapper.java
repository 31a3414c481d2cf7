/*
 * Wraps a Sprint custom field so a form can store either a fixed list of sprint ids or an ACTIVE
 * marker meaning "whatever sprints are active when the job runs". Request parameters or an
 * existing issue are turned into a SprintFieldValue kept under the "sprintFieldValue" key of the
 * field values holder. That same entry is later read by validateParams, updateIssue and
 * getCreateHtml. One of the populate methods must therefore run before any of those three. For
 * ACTIVE, the sprints are looked up only in updateIssue, through a JQL query on the issue's
 * project.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.velocity.VelocityManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import pl.com.tt.thescheduler.external.software.JiraSoftwareService;
import pl.com.tt.thescheduler.external.software.SprintCFTypeWrapper;
import pl.com.tt.thescheduler.external.software.SprintManagerWrapper;
import pl.com.tt.thescheduler.external.software.SprintQueryServiceWrapper;
import pl.com.tt.thescheduler.external.software.SprintWrapper;
import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

import webwork.action.Action;

/**
 * Instances are built by SprintFieldWrapperFactory, which checks the field is a Sprint field
 * first. The field's id is cached so that parameter keys can be derived from it.
 */
public class SprintFieldWrapper extends DefaultFieldWrapper {

    private JiraAuthenticationContext jiraAuthenticationContext;
    private CustomField sprintCustomField;
    private JiraSoftwareService jiraSoftwareService;
    private ProjectManager projectManager;
    private SprintCFTypeWrapper sprintCFTypeWrapper;
    private SprintManagerWrapper sprintManagerWrapper;
    private SprintQueryServiceWrapper sprintQueryServiceWrapper;
    private VelocityManager velocityManager;
    /**
     * Parameter key of the sprint ids; the type selector lives under this id plus
     * "-sprintFieldType".
     */
    private String fieldId;

    public SprintFieldWrapper(JiraAuthenticationContext jiraAuthenticationContext, CustomField sprintCustomField, JiraSoftwareService jiraSoftwareService, ProjectManager projectManager,
                              SprintCFTypeWrapper sprintCFTypeWrapper, SprintManagerWrapper sprintManagerWrapper, SprintQueryServiceWrapper sprintQueryServiceWrapper, VelocityManager velocityManager) {
        // Delegates with a null ScheduledJob.
        this(jiraAuthenticationContext, sprintCustomField, jiraSoftwareService, projectManager, sprintCFTypeWrapper, sprintManagerWrapper, sprintQueryServiceWrapper, velocityManager, null);
    }

    public SprintFieldWrapper(JiraAuthenticationContext jiraAuthenticationContext, CustomField sprintCustomField, JiraSoftwareService jiraSoftwareService, ProjectManager projectManager,
                              SprintCFTypeWrapper sprintCFTypeWrapper, SprintManagerWrapper sprintManagerWrapper, SprintQueryServiceWrapper sprintQueryServiceWrapper, VelocityManager velocityManager, ScheduledJob scheduledJob) {
        super(sprintCustomField, scheduledJob);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.sprintCustomField = sprintCustomField;
        this.jiraSoftwareService = jiraSoftwareService;
        this.projectManager = projectManager;
        this.sprintCFTypeWrapper = sprintCFTypeWrapper;
        this.sprintManagerWrapper = sprintManagerWrapper;
        this.sprintQueryServiceWrapper = sprintQueryServiceWrapper;
        this.velocityManager = velocityManager;
        fieldId = sprintCustomField.getId();
    }

    @Override
    public boolean hasParam(Map<String, String[]> params) {
        // Both the ids key and the type key must be present; a request carrying only one of them
        // counts as absent.
        return params.containsKey(fieldId) && params.containsKey(fieldId + "-sprintFieldType");
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        // The custom field fills its own holder entries first, so its validation and HTML still
        // see the raw ids next to the wrapper's value.
        sprintCustomField.populateFromParams(fieldValuesHolder, params);

        fieldValuesHolder.put("sprintFieldValue", getSprintFieldValue(params));
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        // Defaults never touch the custom field itself; they only seed FIXED with an empty id
        // array, so later reads of "sprintFieldValue" never find null.
        SprintFieldValue sprintFieldValue = new SprintFieldValue();
        sprintFieldValue.setSprintType(SprintFieldValue.SprintType.FIXED);
        sprintFieldValue.setSprintIds(new Long[0]);

        fieldValuesHolder.put("sprintFieldValue", sprintFieldValue);
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        sprintCustomField.populateFromIssue(fieldValuesHolder, issue);

        // An issue's current sprints always map to FIXED with their ids; ACTIVE can only come from
        // request parameters.
        Collection<SprintWrapper> issueSprints = sprintCFTypeWrapper.getValueFromIssue(sprintCustomField, issue);
        Long[] issueSprintsIds = issueSprints.stream().map(SprintWrapper::getId).toArray(Long[]::new);
        SprintFieldValue sprintFieldValue = new SprintFieldValue();
        sprintFieldValue.setSprintType(SprintFieldValue.SprintType.FIXED);
        sprintFieldValue.setSprintIds(issueSprintsIds);

        fieldValuesHolder.put("sprintFieldValue", sprintFieldValue);
    }

    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18nHelper, Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
        SprintFieldValue sprintFieldValue = (SprintFieldValue) fieldValuesHolder.get("sprintFieldValue");

        // For FIXED, the custom field validates the ids under a create-issue context built over
        // the same values holder. For ACTIVE, the only check is that the issue's project does not
        // report several sprints for the logged-in user.
        if (sprintFieldValue.getSprintType().equals(SprintFieldValue.SprintType.FIXED)) {
            OperationContext ddOperationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValuesHolder);

            sprintCustomField.validateParams(ddOperationContext, errorCollection, i18nHelper, issue, fieldScreenRenderLayoutItem);
        } else if (sprintFieldValue.getSprintType().equals(SprintFieldValue.SprintType.ACTIVE)) {
            Project project = projectManager.getProjectObj(issue.getProjectId());
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            if (jiraSoftwareService.isMultipleSprintsForProject(project, user)) {
                errorCollection.addError("sprintFieldValue", i18nHelper.getText("pl.com.tt.thescheduler.errors.sprint.multiple-active-sprints"));
            }
        }
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        // Assumes one of the populate methods has stored a SprintFieldValue under this key.
        SprintFieldValue sprintFieldValue = (SprintFieldValue) fieldValuesHolder.get("sprintFieldValue");

        if (sprintFieldValue.getSprintType().equals(SprintFieldValue.SprintType.FIXED)) {
            // Ids that the sprint manager cannot resolve are dropped rather than failing. The
            // remaining wrappers are unwrapped to the platform's sprint objects before being set.
            // For example, ids [1, 99, 3] with 99 unknown set sprints 1 and 3.
            Collection sprints = Arrays
                    .stream(sprintFieldValue.getSprintIds())
                    .map(sprintId -> sprintManagerWrapper.getSprint(sprintId).orElse(null))
                    .filter(Objects::nonNull)
                    .map(AbstractClassWrapper::getWrappedObject)
                    .collect(Collectors.toList());
            mutableIssue.setCustomFieldValue(sprintCustomField, sprints);
        } else if (sprintFieldValue.getSprintType().equals(SprintFieldValue.SprintType.ACTIVE)) {
            // The sprints are resolved now, at update time, so the result follows whichever
            // sprints are active in the issue's project at that moment. Every active sprint found
            // is set, not just the first one.
            Query query = JqlQueryBuilder.newBuilder().where().project(mutableIssue.getProjectId()).buildQuery();
            List sprints = sprintQueryServiceWrapper.getSprints(jiraAuthenticationContext.getLoggedInUser(), query)
                    .stream()
                    .filter(SprintWrapper::isActive)
                    .map(AbstractClassWrapper::getWrappedObject)
                    .collect(Collectors.toList());
            mutableIssue.setCustomFieldValue(sprintCustomField, sprints);
        }
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        // "noLabel" is passed so that the native field renders without its own label inside the
        // wrapper's template.
        Map<String, Object> displayParameters = new HashMap<String, Object>();
        displayParameters.put("theme", "aui");
        displayParameters.put("noLabel", true);

        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
        SprintFieldValue sprintFieldValue = (SprintFieldValue) fieldValuesHolder.get("sprintFieldValue");

        String sprintFieldHtml = sprintCustomField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);

        Map<String, Object> velocityContext = new HashMap<String, Object>();
        velocityContext.put("action", action);
        velocityContext.put("required", fieldLayoutItem.isRequired());
        velocityContext.put("name", fieldLayoutItem.getOrderableField().getName());
        velocityContext.put("fieldId", fieldId);
        velocityContext.put("sprintFieldHtml", sprintFieldHtml);
        velocityContext.put("sprintFieldValue", sprintFieldValue);

        // The template gets the native field's HTML together with the current SprintFieldValue, so
        // it can show the FIXED ids or the ACTIVE choice.
        return velocityManager.getBody("/templates/fields/", "SprintFieldWrapper.vm", velocityContext);
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        // Any display parameters passed in are ignored; the fixed set built above is always used.
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue);
    }

    /**
     * Missing type parameters fall back to FIXED. An unknown type name makes Enum.valueOf throw
     * IllegalArgumentException. For ACTIVE, the ids are left empty even if an ids parameter is
     * sent.
     */
    public SprintFieldValue getSprintFieldValue(Map<String, String[]> params) {
        SprintFieldValue.SprintType sprintType = SprintFieldValue.SprintType.FIXED;
        Long[] sprintIds = new Long[0];
        String[] sprintTypeValues = params.get(fieldId + "-sprintFieldType");

        if (sprintTypeValues != null && sprintTypeValues.length > 0) {
            sprintType = SprintFieldValue.SprintType.valueOf(sprintTypeValues[0]);
        }

        if (sprintType.equals(SprintFieldValue.SprintType.FIXED)) {
            String[] sprintIdValues = params.get(fieldId);

            if (sprintIdValues != null) {
                sprintIds = translateStringValuesToIds(sprintIdValues);
            }
        }

        SprintFieldValue sprintFieldValue = new SprintFieldValue();
        sprintFieldValue.setSprintType(sprintType);
        sprintFieldValue.setSprintIds(sprintIds);

        return sprintFieldValue;
    }

    /**
     * Each value may hold comma-separated ids, and empty pieces are skipped. For example, ["1,2",
     * "", "3"] gives [1, 2, 3]. A non-numeric piece makes Long.valueOf throw
     * NumberFormatException.
     */
    private Long[] translateStringValuesToIds(String[] values) {
        return Arrays.stream(values)
                .filter(Objects::nonNull)
                .flatMap(element -> Stream.of(element.split(",")))
                .filter(StringUtils::isNotEmpty)
                .map(Long::valueOf)
                .toArray(Long[]::new);
    }

    /**
     * Holder entry shared by the populate, validate, update and render methods; sprintIds matters
     * only when the type is FIXED.
     */
    public static class SprintFieldValue {

        private SprintType sprintType;
        private Long[] sprintIds;

        public SprintType getSprintType() {
            return sprintType;
        }

        public void setSprintType(SprintType sprintType) {
            this.sprintType = sprintType;
        }

        public Long[] getSprintIds() {
            return sprintIds;
        }

        public void setSprintIds(Long[] sprintIds) {
            this.sprintIds = sprintIds;
        }

        public enum SprintType {
            FIXED, ACTIVE
        }
    }
}
