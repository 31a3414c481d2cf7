/*
 * Builds SprintFieldWrapper instances for a given custom field, supplying the platform services
 * and the sprint helpers taken from JiraSoftwareServiceContainer. Both builder methods first ask
 * JiraSoftwareService whether the field is a Sprint field, and reject it otherwise. A new
 * SprintCFTypeWrapper is made on every call from the field's own custom field type. The two
 * methods differ only in whether a ScheduledJob is passed on.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.external.software.JiraSoftwareService;
import pl.com.tt.thescheduler.external.software.JiraSoftwareServiceContainer;
import pl.com.tt.thescheduler.external.software.SprintCFTypeWrapper;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Component
public class SprintFieldWrapperFactory {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ProjectManager projectManager;
    private final VelocityManager velocityManager;
    private final JiraSoftwareService jiraSoftwareService;
    private final JiraSoftwareServiceContainer jiraSoftwareServiceContainer;

    @Autowired
    public SprintFieldWrapperFactory(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                     @ComponentImport ProjectManager projectManager,
                                     @ComponentImport VelocityManager velocityManager,
                                     JiraSoftwareService jiraSoftwareService,
                                     JiraSoftwareServiceContainer jiraSoftwareServiceContainer) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.projectManager = projectManager;
        this.velocityManager = velocityManager;
        this.jiraSoftwareService = jiraSoftwareService;
        this.jiraSoftwareServiceContainer = jiraSoftwareServiceContainer;
    }

    public SprintFieldWrapper getSprintFieldWrapper(CustomField customField) {
        // Non-Sprint fields fail fast here, before the wrapper calls sprint-specific methods on
        // them.
        if (!jiraSoftwareService.isSprintCustomField(customField)) {
            throw new IllegalArgumentException("Custom Field must be of Sprint type!");
        }
        return new SprintFieldWrapper(jiraAuthenticationContext,
                customField,
                jiraSoftwareService,
                projectManager,
                new SprintCFTypeWrapper(customField.getCustomFieldType()),
                jiraSoftwareServiceContainer.getSprintManagerWrapper(),
                jiraSoftwareServiceContainer.getSprintQueryServiceWrapper(),
                velocityManager);
    }

    /**
     * Same checks and arguments as the single-argument version, plus the job handed through to the
     * wrapper.
     */
    public SprintFieldWrapper getSprintFieldWrapper(CustomField customField, ScheduledJob scheduledJob) {
        if (!jiraSoftwareService.isSprintCustomField(customField)) {
            throw new IllegalArgumentException("Custom Field must be of Sprint type!");
        }
        return new SprintFieldWrapper(jiraAuthenticationContext,
                customField,
                jiraSoftwareService,
                projectManager,
                new SprintCFTypeWrapper(customField.getCustomFieldType()),
                jiraSoftwareServiceContainer.getSprintManagerWrapper(),
                jiraSoftwareServiceContainer.getSprintQueryServiceWrapper(),
                velocityManager,
                scheduledJob);
    }
}
