/*
 * Works from the create-issue screen of a project and issue type, as seen by a given user. It
 * renders each screen field to HTML, validates submitted field values against those fields, and
 * lists field definitions by name. Every path gets its screen through getFieldScreenRenderer,
 * which briefly swaps the logged-in user in the shared authentication context and then restores
 * it. Every path also drops the issuetype and attachment fields with the same filter. Per-field
 * behaviour (reading parameters, defaults, validation, HTML) is delegated to the FieldWrapper that
 * FieldWrapperHelper picks for each OrderableField.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.actions.TheSchedulerStatistics;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.IssueField;
import pl.com.tt.thescheduler.model.ScheduledJob;

import webwork.action.Action;

@Component
@Builder
public class JiraFieldRendererService {

    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final I18nHelper.BeanFactory i18nHelperBeanFactory;
    private final IssueFactory issueFactory;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final FieldWrapperHelper fieldWrapperHelper;

    @Autowired
    public JiraFieldRendererService(@ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                                    @ComponentImport I18nHelper.BeanFactory i18nHelperBeanFactory,
                                    @ComponentImport IssueFactory issueFactory,
                                    @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                    FieldWrapperHelper fieldWrapperHelper) {
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.i18nHelperBeanFactory = i18nHelperBeanFactory;
        this.issueFactory = issueFactory;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.fieldWrapperHelper = fieldWrapperHelper;
    }

    /**
     * Supplies an empty parameter map, so each field's hasParam check runs against no submitted
     * values.
     */
    public List<IssueField> getFields(MutableIssue issue, ApplicationUser user, ScheduledJob scheduledJob) {
        return getFields(issue, user, scheduledJob, new HashMap<>());
    }

    public List<IssueField> getFields(MutableIssue issue, ApplicationUser user, ScheduledJob scheduledJob, Map<String, String[]> fieldValueParameters) {
        // The new error collection is local to this call, so the caller cannot read any errors
        // added to it.
        return getFields(issue, user, scheduledJob, fieldValueParameters, new SimpleErrorCollection());
    }

    public List<IssueField> getFields(MutableIssue issue, ApplicationUser user, ScheduledJob scheduledJob, Map<String, String[]> fieldValueParameters, ErrorCollection errorCollection) {
        // This action instance, now holding errorCollection, is passed to every field's
        // getCreateHtml as its rendering action.
        JiraWebActionSupport action = new TheSchedulerStatistics();
        action.addErrorCollection(errorCollection);

        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(user, issue);
        Function<FieldScreenRenderLayoutItem, IssueField> fieldScreenRenderLayoutItemToFieldMapper =
                buildFieldScreenRenderLayoutItemToFieldMapper(action, issue, fieldValueParameters, scheduledJob);

        // The returned list follows the order of the screen's render items, without issuetype and
        // attachment.
        return fieldScreenRenderer.getAllScreenRenderItems().stream()
                .filter(this::isNotIssueTypeOrAttachment)
                .map(fieldScreenRenderLayoutItemToFieldMapper)
                .collect(Collectors.toList());
    }

    /**
     * Builds an unsaved issue that has only the project and issue type set, then validates each
     * screen field against fieldValueParameters. Errors are added to the caller's errorCollection
     * and nothing is returned, so the caller decides validity by checking that collection
     * afterwards.
     */
    public void validateFieldValueParameters(ErrorCollection errorCollection, Project project, IssueType issueType, ApplicationUser user, Map<String, String[]> fieldValueParameters) {
        MutableIssue mutableIssue = issueFactory.getIssue();
        mutableIssue.setProjectObject(project);
        mutableIssue.setIssueType(issueType);

        // One map is shared by all fields in the loop. When the third field is validated, the map
        // also holds whatever the first two fields populated, unlike rendering, which starts each
        // field with a fresh map.
        Map<String, Object> fieldValues = new HashMap<>();
        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(user, mutableIssue);
        fieldScreenRenderer.getAllScreenRenderItems().stream()
                .filter(this::isNotIssueTypeOrAttachment)
                .forEach(fieldScreenRenderLayoutItem -> {
                    OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                    // This lookup passes no ScheduledJob, unlike the rendering mapper, so
                    // validation uses the wrapper chosen from the field alone.
                    FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField);

                    fieldWrapper.populateFromParams(fieldValues, fieldValueParameters);
                    OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValues);
                    // An I18nHelper for the given user is requested from the factory once per
                    // field.
                    fieldWrapper.validateParams(operationContext, errorCollection, i18nHelperBeanFactory.getInstance(user), mutableIssue, fieldScreenRenderLayoutItem);
                });
    }

    /**
     * Keys are field names. If two screen fields share a name, the first one on the screen is
     * kept.
     */
    public Map<String, Field> getFieldDefinitions(Project project, IssueType issueType, ApplicationUser user) {
        // Only the project and issue type ids are set here. That is enough to resolve which create
        // screen applies.
        MutableIssue mutableIssue = issueFactory.getIssue();
        mutableIssue.setProjectId(project.getId());
        mutableIssue.setIssueTypeId(issueType.getId());

        FieldScreenRenderer fieldScreenRenderer = getFieldScreenRenderer(user, mutableIssue);
        return fieldScreenRenderer.getAllScreenRenderItems().stream()
                .filter(this::isNotIssueTypeOrAttachment)
                .map(FieldScreenRenderLayoutItem::getOrderableField)
                .map(Field::fromOrderableField)
                .collect(Collectors.toMap(Field::getFieldName, Function.identity(), (first, second) -> first));
    }

    /**
     * Every public method gets its renderer here, always for the create-issue operation. The
     * logged-in user is restored right after the factory call, so the swap covers only the screen
     * lookup.
     */
    private FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, MutableIssue issue) {
        // The create screen is resolved as the given user, then the previous user is put back
        ApplicationUser originalLoggedInUser = jiraAuthenticationContext.getLoggedInUser();
        jiraAuthenticationContext.setLoggedInUser(user);

        FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.CREATE_ISSUE_OPERATION);

        jiraAuthenticationContext.setLoggedInUser(originalLoggedInUser);
        return fieldScreenRenderer;
    }

    private boolean isNotIssueTypeOrAttachment(FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        String fieldId = fieldScreenRenderLayoutItem.getOrderableField().getId();
        // The ids are compared as exact strings. The issue type is already fixed on the issue
        // passed in, so its field is not offered again.
        return !fieldId.equals("issuetype") && !fieldId.equals("attachment");
    }

    /**
     * For each screen item, the returned function fills a fresh value map from the submitted
     * parameters when the wrapper reports one for its field, and otherwise from the issue's
     * defaults. It then renders the field's create HTML and pairs that HTML with the field id.
     */
    private Function<FieldScreenRenderLayoutItem, IssueField> buildFieldScreenRenderLayoutItemToFieldMapper(Action action, MutableIssue mutableIssue, Map<String, String[]> fieldValueParameters, ScheduledJob scheduledJob) {
        return fieldScreenRenderLayoutItem -> {
            Map<String, Object> fieldValues = new HashMap<>();
            OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
            String fieldId = orderableField.getId();
            // Passing scheduledJob lets the helper choose a wrapper that depends on the job, not
            // just on the field.
            FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField, scheduledJob);
            if (fieldWrapper.hasParam(fieldValueParameters)) {
                fieldWrapper.populateFromParams(fieldValues, fieldValueParameters);
            } else {
                fieldWrapper.populateDefaults(fieldValues, mutableIssue);
            }

            Map<String, Object> displayParameters = new HashMap<>();
            // The "aui" theme is the only display parameter given to getCreateHtml.
            displayParameters.put("theme", "aui");

            OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValues);
            String fieldHtml = fieldWrapper.getCreateHtml(fieldScreenRenderLayoutItem.getFieldLayoutItem(), operationContext, action, mutableIssue, displayParameters);

            return IssueField.builder()
                    .fieldId(fieldId)
                    .fieldHtml(fieldHtml)
                    .build();
        };
    }

}
