/*
 * Answers Jira Software questions for the scheduler, returning false or empty whenever the
 * Software application is not installed, so callers need no separate check. Sprint field detection
 * matches the field type's class by name through its class hierarchy, which avoids compiling
 * against Jira Software types. The multiple-sprint check builds a project JQL query and counts
 * active sprints through the sprint query service taken from JiraSoftwareServiceContainer.
 */
package pl.com.tt.thescheduler.external.software;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.compatibility.jira7jira8.ApplicationManagerWrapper;
import pl.com.tt.thescheduler.fields.CustomFieldValidator;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.Field;

@Component
public class JiraSoftwareServiceImpl implements JiraSoftwareService {

    private static final Logger log = LoggerFactory.getLogger(JiraSoftwareServiceImpl.class);

    private final ApplicationManagerWrapper applicationManagerWrapper;

    private final CustomFieldManager customFieldManager;

    private final CustomFieldValidator customFieldValidator;

    private final JiraSoftwareServiceContainer jiraSoftwareServiceContainer;

    @Autowired
    public JiraSoftwareServiceImpl(
            @ComponentImport final ApplicationManager applicationManager,
            @ComponentImport final CustomFieldManager customFieldManager,
            final CustomFieldValidator customFieldValidator,
            final JiraSoftwareServiceContainer jiraSoftwareServiceContainer) {
        this.applicationManagerWrapper = new ApplicationManagerWrapper(applicationManager);
        this.customFieldManager = customFieldManager;
        this.customFieldValidator = customFieldValidator;
        this.jiraSoftwareServiceContainer = jiraSoftwareServiceContainer;
    }

    @Override
    public boolean isJiraSoftwareInstalled() {
        // Installed means the application manager reports a defined application for the Software
        // key.
        return applicationManagerWrapper.getApplication(ApplicationKeys.SOFTWARE).isDefined();
    }

    @Override
    public boolean isSprintCustomField(final CustomField customField) {
        if (!isJiraSoftwareInstalled()) {
            return false;
        }
        // For example, a field whose type class extends or directly implements a type with this
        // exact name counts as a sprint field.
        return isInstanceOf(customField.getCustomFieldType().getClass(), "com.atlassian.greenhopper.customfield.sprint.SprintCFType");
    }

    @Override
    public Optional<CustomField> getSprintFieldFromScheduledIssue(final AbstractIssue scheduledIssue) {
        if (!isJiraSoftwareInstalled()) {
            return Optional.empty();
        }
        // Field names from the scheduled issue are filtered to custom-field names, resolved to
        // CustomField objects, unresolved ones dropped, and the first sprint field found is
        // returned; with several sprint fields, findAny does not fix which one.
        return scheduledIssue.getFields().values().stream()
                .map(Field::getFieldName)
                .filter(customFieldValidator::isCustomField)
                .map(customFieldManager::getCustomFieldObject)
                .filter(Objects::nonNull)
                .filter(this::isSprintCustomField)
                .findAny();
    }

    @Override
    public boolean isMultipleSprintsForProject(final Project project, final ApplicationUser user) {
        if (!isJiraSoftwareInstalled()) {
            return false;
        }
        final Query query = JqlQueryBuilder.newBuilder()
                .where().project(project.getId())
                .buildQuery();
        // True only for two or more active sprints: one active and three closed sprints gives
        // count 1 and false. A missing Jira Software bundle makes the container throw
        // InvalidJiraServiceException here.
        return 1L < jiraSoftwareServiceContainer.getSprintQueryServiceWrapper()
                .getSprints(user, query)
                .stream()
                .filter(SprintWrapper::isActive)
                .count();
    }

    // Compares by class name, walking interfaces and superclasses
    private boolean isInstanceOf(final Class clazz, final String className) {
        // Only interfaces declared directly on each class in the chain are compared, not the
        // interfaces those interfaces extend.
        if (Arrays.stream(clazz.getInterfaces()).anyMatch(interfaze -> className.equals(interfaze.getCanonicalName()))) {
            return true;
        }
        if (className.equals(clazz.getName())) {
            return true;
        }
        // The recursion stops at a class with no superclass, such as Object, returning false.
        return clazz.getSuperclass() != null
                ? isInstanceOf(clazz.getSuperclass(), className)
                : false;
    }
}
