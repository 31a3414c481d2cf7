/* Host stand-in: entity properties stored on projects, in memory. Values must be JSON, as the host requires. */
package host.projects;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.gson.JsonParser;
import io.atlassian.fugue.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostProjectPropertyService implements ProjectPropertyService {
    private static final int MAX_KEY_LENGTH = 255;

    private final ProjectManager projectManager;
    /** Project id -> property key -> JSON value. */
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public HostProjectPropertyService(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey) {
        ErrorCollection errors = new SimpleErrorCollection();
        Project project = checkProject(entityId, errors);
        if (project != null && !mayBrowse(user, project)) {
            errors.addErrorMessage("You do not have the permission to see the specified project.");
        }
        if (errors.hasAnyErrors() || propertyKey == null) {
            return new Result(errors, null);
        }
        String value = properties.getOrDefault(entityId, Map.of()).get(propertyKey);
        return new Result(errors, value == null ? null : new Property(entityId, propertyKey, value));
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput) {
        ErrorCollection errors = new SimpleErrorCollection();
        Project project = checkProject(entityId, errors);
        if (project != null && !mayEdit(user, project)) {
            errors.addErrorMessage("You do not have the permission to edit the specified project.");
        }
        String key = propertyInput == null ? null : propertyInput.getPropertyKey();
        String value = propertyInput == null ? null : propertyInput.getPropertyValue();
        checkKey(key, errors);
        if (value == null) {
            errors.addError("propertyValue", "The property value is missing.");
        } else {
            try {
                JsonParser.parseString(value);
            } catch (RuntimeException e) {
                errors.addError("propertyValue", "The property value must be valid JSON.");
            }
        }
        return new SetValidation(errors, entityId, key, value);
    }

    @Override
    public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validationResult) {
        SetValidation validation = (SetValidation) validationResult;
        if (!validation.isValid()) {
            throw new IllegalStateException("Cannot set a property with an invalid validation result: " + validation.getErrorCollection());
        }
        properties.computeIfAbsent(validation.entityId, id -> new ConcurrentHashMap<>()).put(validation.key, validation.value);
        return new Result(new SimpleErrorCollection(), new Property(validation.entityId, validation.key, validation.value));
    }

    @Override
    public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey) {
        ErrorCollection errors = new SimpleErrorCollection();
        Project project = checkProject(entityId, errors);
        if (project != null && !mayEdit(user, project)) {
            errors.addErrorMessage("You do not have the permission to edit the specified project.");
        }
        checkKey(propertyKey, errors);
        if (!errors.hasAnyErrors() && !properties.getOrDefault(entityId, Map.of()).containsKey(propertyKey)) {
            errors.addErrorMessage("The property with key '" + propertyKey + "' does not exist.");
        }
        return new DeleteValidation(errors, entityId, propertyKey);
    }

    @Override
    public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult) {
        DeleteValidation validation = (DeleteValidation) validationResult;
        if (!validation.isValid()) {
            throw new IllegalStateException("Cannot delete a property with an invalid validation result: " + validation.getErrorCollection());
        }
        Map<String, String> projectProperties = properties.get(validation.entityId);
        if (projectProperties != null) {
            projectProperties.remove(validation.key);
        }
    }

    /** Drops every property of a deleted project. */
    void removeAll(Long projectId) {
        properties.remove(projectId);
    }

    private Project checkProject(Long entityId, ErrorCollection errors) {
        Project project = entityId == null ? null : projectManager.getProjectObj(entityId);
        if (project == null) {
            errors.addErrorMessage("No project with id " + entityId + ".");
        }
        return project;
    }

    private static void checkKey(String key, ErrorCollection errors) {
        if (key == null || key.trim().isEmpty()) {
            errors.addError("propertyKey", "The property key cannot be empty.");
        } else if (key.length() > MAX_KEY_LENGTH) {
            errors.addError("propertyKey", "The property key is longer than " + MAX_KEY_LENGTH + " characters.");
        }
    }

    private static boolean mayBrowse(ApplicationUser user, Project project) {
        PermissionManager permissions = ComponentAccessor.getComponent(PermissionManager.class);
        return permissions == null || permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
    }

    private static boolean mayEdit(ApplicationUser user, Project project) {
        PermissionManager permissions = ComponentAccessor.getComponent(PermissionManager.class);
        GlobalPermissionManager globalPermissions = ComponentAccessor.getComponent(GlobalPermissionManager.class);
        if (permissions == null && globalPermissions == null) {
            return true;
        }
        return (permissions != null && permissions.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user))
                || (globalPermissions != null && globalPermissions.hasPermission(GlobalPermissionKey.ADMINISTER, user));
    }

    /** A stored project property. */
    public static final class Property implements EntityProperty {
        private final Long entityId;
        private final String key;
        private final String value;

        Property(Long entityId, String key, String value) {
            this.entityId = entityId;
            this.key = key;
            this.value = value;
        }

        public Long getEntityId() {
            return entityId;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /** Public, since the plug-in calls getEntityProperty() by reflection. */
    public static final class Result extends ServiceResultImpl implements PropertyResult {
        private final EntityProperty property;

        Result(ErrorCollection errors, EntityProperty property) {
            super(errors);
            this.property = property;
        }

        @Override
        public Option<EntityProperty> getEntityProperty() {
            return Option.option(property);
        }
    }

    public static final class SetValidation extends ServiceResultImpl implements SetPropertyValidationResult {
        private final Long entityId;
        private final String key;
        private final String value;

        SetValidation(ErrorCollection errors, Long entityId, String key, String value) {
            super(errors);
            this.entityId = entityId;
            this.key = key;
            this.value = value;
        }
    }

    public static final class DeleteValidation extends ServiceResultImpl implements DeletePropertyValidationResult {
        private final Long entityId;
        private final String key;

        DeleteValidation(ErrorCollection errors, Long entityId, String key) {
            super(errors);
            this.entityId = entityId;
            this.key = key;
        }
    }
}
