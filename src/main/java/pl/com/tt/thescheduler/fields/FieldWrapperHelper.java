/*
 * Picks the FieldWrapper that renders and handles a given Jira field, through two overloads that
 * follow the same branch order: one builds wrappers without a scheduled job, the other passes a
 * ScheduledJob into every wrapper it creates. Custom fields are routed by their custom field type
 * key or by a sprint check, and system fields are routed by their concrete class. Any field that
 * matches no branch, including custom fields of other types, falls through to DefaultFieldWrapper.
 * The injected services are only held so they can be handed to the wrappers each call creates.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.external.software.JiraSoftwareService;
import pl.com.tt.thescheduler.external.software.JiraSoftwareServiceContainer;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.UrlService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

@Component
public class FieldWrapperHelper {

    /**
     * Compared against CustomFieldType.getKey() in both getFieldWrapper overloads; the date key
     * and the date-time key below lead to the same DateFieldWrapper class.
     */
    public static final String DATE_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";
    public static final String DATE_TIME_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:datetime";
    /**
     * User and multi-user picker keys select the single-value and multi-value user wrappers.
     */
    public static final String USER_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    public static final String MULTI_USER_CUSTOMFIELD_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";

    private InterpolationService interpolationService;
    private JiraSoftwareService jiraSoftwareService;
    private JiraSoftwareServiceContainer jiraSoftwareServiceContainer;
    private SprintFieldWrapperFactory sprintFieldWrapperFactory;
    private TriggerService triggerService;

    private IssueTypeManager issueTypeManager;
    private ApplicationProperties applicationProperties;
    private CustomFieldManager customFieldManager;
    private IssueFactory issueFactory;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private ProjectManager projectManager;

    private JiraAuthenticationContext jiraAuthenticationContext;
    private VelocityManager velocityManager;
    private AvatarService avatarService;
    private UserManager userManager;
    private UrlService urlService;

    /**
     * Only stores references and calls nothing, so none of these services has to be usable until
     * getFieldWrapper runs.
     */
    @Autowired
    public FieldWrapperHelper(
            @ComponentImport IssueTypeManager issueTypeManager,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport IssueFactory issueFactory,
            @ComponentImport IssueTypeSchemeManager issueTypeSchemeManager,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport VelocityManager velocityManager,
            InterpolationService interpolationService,
            JiraSoftwareService jiraSoftwareService,
            JiraSoftwareServiceContainer jiraSoftwareServiceContainer,
            SprintFieldWrapperFactory sprintFieldWrapperFactory,
            TriggerService triggerService,
            AvatarService avatarService,
            UserManager userManager,
            UrlService urlService
    ) {

        this.issueTypeManager = issueTypeManager;
        this.applicationProperties = applicationProperties;
        this.customFieldManager = customFieldManager;
        this.issueFactory = issueFactory;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.velocityManager = velocityManager;

        this.interpolationService = interpolationService;
        this.jiraSoftwareService = jiraSoftwareService;
        this.jiraSoftwareServiceContainer = jiraSoftwareServiceContainer;
        this.sprintFieldWrapperFactory = sprintFieldWrapperFactory;
        this.triggerService = triggerService;
        this.avatarService = avatarService;
        this.userManager = userManager;
        this.urlService = urlService;
    }

    /**
     * Each call builds a new wrapper, except in the sprint branch, which delegates to
     * SprintFieldWrapperFactory.
     */
    public FieldWrapper getFieldWrapper(OrderableField orderableField) {
        if(orderableField instanceof CustomField) {
            CustomField customField = (CustomField) orderableField;
            // The type comes from the field that CustomFieldManager holds under the same id, not
            // from the cast object; a null type skips every key branch but still reaches the
            // sprint check.
            CustomFieldType fieldType = customFieldManager.getCustomFieldObject(orderableField.getId()).getCustomFieldType();
            // Key checks run before the sprint check, so a field with the datepicker or datetime
            // key always gets DateFieldWrapper, whatever isSprintCustomField would answer for it.
            if (fieldType != null && fieldType.getKey().equals(DATE_CUSTOMFIELD_KEY)) {
                return new DateFieldWrapper(customField, triggerService, applicationProperties, customFieldManager, jiraAuthenticationContext, velocityManager);
            }
            else if (fieldType != null && fieldType.getKey().equals(DATE_TIME_CUSTOMFIELD_KEY)) {
                return new DateFieldWrapper(customField, triggerService, applicationProperties, customFieldManager, jiraAuthenticationContext, velocityManager);
            }
            else if (jiraSoftwareService.isSprintCustomField((CustomField) orderableField)) {
                return sprintFieldWrapperFactory.getSprintFieldWrapper((CustomField) orderableField);
            }
            else if (fieldType != null && fieldType.getKey().equals(FieldWrapperHelper.USER_CUSTOMFIELD_KEY)) {
                return new UserFieldWrapper(customField, velocityManager);
            }
            else if (fieldType != null && fieldType.getKey().equals(FieldWrapperHelper.MULTI_USER_CUSTOMFIELD_KEY)) {
                return new MultiUserFieldWrapper(customField, velocityManager);
            }
        }
        else if (orderableField instanceof DueDateSystemField) {
            return new DueDateFieldWrapper((DueDateSystemField) orderableField, triggerService, jiraAuthenticationContext, velocityManager, urlService);
        }
        else if (orderableField instanceof IssueTypeSystemField) {
            return new IssueTypeFieldWrapper((IssueTypeSystemField) orderableField, issueTypeManager, applicationProperties, issueFactory, issueTypeSchemeManager, projectManager, velocityManager);
        }
        else if (orderableField instanceof ProjectSystemField) {
            return new ProjectFieldWrapper((ProjectSystemField) orderableField, issueFactory, velocityManager);
        }
        else if (orderableField instanceof SummarySystemField) {
            return new SummaryFieldWrapper((SummarySystemField) orderableField, interpolationService);
        }
        else if (orderableField instanceof DescriptionSystemField) {
            return new DescriptionFieldWrapper((DescriptionSystemField) orderableField, interpolationService);
        }
        else if (orderableField instanceof ReporterSystemField) {
            return new ReporterFieldWrapper((ReporterSystemField) orderableField, velocityManager);
        }
        else if (orderableField instanceof AssigneeSystemField) {
            return new AssigneeFieldWrapper((AssigneeSystemField) orderableField, velocityManager, avatarService, userManager);
        }
        // Reached by every system field not listed above and by any custom field that is neither a
        // date, date-time, sprint, user nor multi-user field.
        return new DefaultFieldWrapper(orderableField);
    }

    /**
     * Mirrors the overload above branch for branch and differs only in passing scheduledJob on; a
     * field type added to one overload is not picked up by the other.
     */
    public FieldWrapper getFieldWrapper(OrderableField orderableField, ScheduledJob scheduledJob) {
        if(orderableField instanceof CustomField) {
            CustomField customField = (CustomField) orderableField;
            CustomFieldType fieldType = customFieldManager.getCustomFieldObject(orderableField.getId()).getCustomFieldType();
            if (fieldType != null && fieldType.getKey().equals(DATE_CUSTOMFIELD_KEY)) {
                return new DateFieldWrapper(customField, scheduledJob, triggerService, applicationProperties, customFieldManager, jiraAuthenticationContext, velocityManager);
            }
            else if (fieldType != null && fieldType.getKey().equals(DATE_TIME_CUSTOMFIELD_KEY)) {
                return new DateFieldWrapper(customField, scheduledJob, triggerService, applicationProperties, customFieldManager, jiraAuthenticationContext, velocityManager);
            }
            else if (jiraSoftwareService.isSprintCustomField((CustomField) orderableField)) {
                return sprintFieldWrapperFactory.getSprintFieldWrapper((CustomField) orderableField, scheduledJob);
            }
            else if (fieldType != null && fieldType.getKey().equals(FieldWrapperHelper.USER_CUSTOMFIELD_KEY)) {
                return new UserFieldWrapper(customField, velocityManager, scheduledJob);
            }
            else if (fieldType != null && fieldType.getKey().equals(FieldWrapperHelper.MULTI_USER_CUSTOMFIELD_KEY)) {
                return new MultiUserFieldWrapper(customField, velocityManager, scheduledJob);
            }
        }
        else if (orderableField instanceof DueDateSystemField) {
            return new DueDateFieldWrapper((DueDateSystemField) orderableField, scheduledJob, triggerService, jiraAuthenticationContext, velocityManager, urlService);
        }
        else if (orderableField instanceof IssueTypeSystemField) {
            return new IssueTypeFieldWrapper((IssueTypeSystemField) orderableField, scheduledJob, issueTypeManager, applicationProperties, issueFactory, issueTypeSchemeManager, projectManager, velocityManager);
        }
        else if (orderableField instanceof ProjectSystemField) {
            return new ProjectFieldWrapper((ProjectSystemField) orderableField, scheduledJob, issueFactory, velocityManager);
        }
        else if (orderableField instanceof SummarySystemField) {
            return new SummaryFieldWrapper((SummarySystemField) orderableField, interpolationService, scheduledJob);
        }
        else if (orderableField instanceof DescriptionSystemField) {
            return new DescriptionFieldWrapper((DescriptionSystemField) orderableField, interpolationService, scheduledJob);
        }
        else if (orderableField instanceof ReporterSystemField) {
            return new ReporterFieldWrapper((ReporterSystemField) orderableField, scheduledJob, velocityManager);
        }
        else if (orderableField instanceof AssigneeSystemField) {
            return new AssigneeFieldWrapper((AssigneeSystemField) orderableField, scheduledJob, velocityManager, avatarService, userManager);
        }
        // The job-aware fallback, for the same unmatched fields as the overload above.
        return new DefaultFieldWrapper(orderableField, scheduledJob);
    }

}
