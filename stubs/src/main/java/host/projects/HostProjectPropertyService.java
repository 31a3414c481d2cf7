/* Host stand-in: entity properties stored on projects, in memory. Values must be JSON, as the host requires. */
package host.projects;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import host.users.EntityPropertyStore;

/**
 * The storage, JSON check and results are the shared entity-property store's; this class keeps the
 * project rules: browse permission to read, project or global administration to change, the host's
 * wording of the errors, and no bound on a value's length.
 */
public class HostProjectPropertyService extends EntityPropertyStore implements ProjectPropertyService {
    private final ProjectManager projectManager;

    public HostProjectPropertyService(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    protected boolean entityExists(Long entityId) {
        return projectManager.getProjectObj(entityId) != null;
    }

    @Override
    protected boolean canView(ApplicationUser user, Long entityId) {
        return mayBrowse(user, projectManager.getProjectObj(entityId));
    }

    @Override
    protected boolean canEdit(ApplicationUser user, Long entityId) {
        return mayEdit(user, projectManager.getProjectObj(entityId));
    }

    @Override
    protected String noEntityMessage(Long entityId) {
        return "No project with id " + entityId + ".";
    }

    @Override
    protected String noPermissionMessage(Long entityId, boolean edit) {
        return "You do not have the permission to " + (edit ? "edit" : "see") + " the specified project.";
    }

    @Override
    protected String invalidValidationMessage(String action, ErrorCollection errors) {
        return "Cannot " + action + " a property with an invalid validation result: " + errors;
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput) {
        ErrorCollection errors = checkEntity(user, entityId, true);
        String key = propertyInput == null ? null : propertyInput.getPropertyKey();
        String value = propertyInput == null ? null : propertyInput.getPropertyValue();
        checkKey(key, errors);
        if (value == null) {
            errors.addError("propertyValue", "The property value is missing.");
        } else if (!isJson(value)) {
            errors.addError("propertyValue", "The property value must be valid JSON.");
        }
        return new SetValidation(errors, entityId, key, value);
    }

    @Override
    public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey) {
        ErrorCollection errors = checkEntity(user, entityId, true);
        checkKey(propertyKey, errors);
        if (!errors.hasAnyErrors() && !hasProperty(entityId, propertyKey)) {
            errors.addErrorMessage("The property with key '" + propertyKey + "' does not exist.");
        }
        return new DeleteValidation(errors, entityId, propertyKey);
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
        // With no PermissionManager registered, every user may read. In Jira that component is
        // always present, so the browse check always runs.
        return permissions == null || permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
    }

    private static boolean mayEdit(ApplicationUser user, Project project) {
        PermissionManager permissions = ComponentAccessor.getComponent(PermissionManager.class);
        GlobalPermissionManager globalPermissions = ComponentAccessor.getComponent(GlobalPermissionManager.class);
        // With neither manager registered, every user may change properties. Jira always has both
        // components, so it never skips this check.
        if (permissions == null && globalPermissions == null) {
            return true;
        }
        return (permissions != null && permissions.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user))
                || (globalPermissions != null && globalPermissions.hasPermission(GlobalPermissionKey.ADMINISTER, user));
    }
}
