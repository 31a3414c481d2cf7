/* Host stand-in: entity properties (JSON values under string keys, per entity id) kept in memory.
 * Subclasses say which entities exist and who may read and change their properties; they may word
 * the refusals for their entity and add their own checks of keys and values. */
package host.users;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.atlassian.fugue.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EntityPropertyStore implements EntityPropertyService {
    public static final int MAX_KEY_LENGTH = 255;
    public static final int MAX_VALUE_LENGTH = 32768;

    /**
     * Properties live only in this map, so they last as long as this object does, unlike Jira,
     * which keeps entity properties in its database.
     */
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    protected abstract boolean entityExists(Long entityId);

    protected abstract boolean canView(ApplicationUser user, Long entityId);

    protected abstract boolean canEdit(ApplicationUser user, Long entityId);

    /** The error message when no entity has the id. */
    protected String noEntityMessage(Long entityId) {
        return "No entity with id " + entityId + " exists.";
    }

    /** The error message when the user may not read (edit false) or change (edit true) the entity's properties. */
    protected String noPermissionMessage(Long entityId, boolean edit) {
        return "You do not have permission to " + (edit ? "change" : "read") + " the properties of entity " + entityId + ".";
    }

    /** The message of the exception thrown when a set or delete ("set", "delete") is given a failed validation. */
    protected String invalidValidationMessage(String action, ErrorCollection errors) {
        return "Cannot " + action + " a property that did not pass validation: " + errors;
    }

    @Override
    public PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey) {
        ErrorCollection errors = checkEntity(user, entityId, false);
        String value = null;
        if (!errors.hasAnyErrors() && propertyKey != null) {
            value = properties.getOrDefault(entityId, Map.of()).get(propertyKey);
        }
        return new Result(errors, value == null ? null : new Property(entityId, propertyKey, value));
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput) {
        ErrorCollection errors = checkEntity(user, entityId, true);
        String key = propertyInput == null ? null : propertyInput.getPropertyKey();
        String value = propertyInput == null ? null : propertyInput.getPropertyValue();
        if (key == null || key.trim().isEmpty()) {
            errors.addError("propertyKey", "The property key must not be empty.");
        } else if (key.length() > MAX_KEY_LENGTH) {
            errors.addError("propertyKey", "The property key is longer than " + MAX_KEY_LENGTH + " characters.");
        }
        if (value == null || value.length() > MAX_VALUE_LENGTH || !isJson(value)) {
            errors.addError("propertyValue", "The property value must be valid JSON of at most " + MAX_VALUE_LENGTH + " characters.");
        }
        return new SetValidation(errors, entityId, key, value);
    }

    @Override
    public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validationResult) {
        SetValidation validation = (SetValidation) validationResult;
        if (!validation.isValid()) {
            throw new IllegalStateException(invalidValidationMessage("set", validation.getErrorCollection()));
        }
        properties.computeIfAbsent(validation.entityId, id -> new ConcurrentHashMap<>()).put(validation.key, validation.value);
        return new Result(new SimpleErrorCollection(), new Property(validation.entityId, validation.key, validation.value));
    }

    @Override
    public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey) {
        ErrorCollection errors = checkEntity(user, entityId, true);
        if (!errors.hasAnyErrors() && (propertyKey == null || !hasProperty(entityId, propertyKey))) {
            errors.addErrorMessage("The property " + propertyKey + " does not exist.");
        }
        return new DeleteValidation(errors, entityId, propertyKey);
    }

    @Override
    public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult) {
        DeleteValidation validation = (DeleteValidation) validationResult;
        if (!validation.isValid()) {
            throw new IllegalStateException(invalidValidationMessage("delete", validation.getErrorCollection()));
        }
        Map<String, String> entityProperties = properties.get(validation.entityId);
        if (entityProperties != null) {
            entityProperties.remove(validation.key);
        }
    }

    /** Forgets every property of an entity (e.g. when the entity is deleted). */
    public void deleteAll(Long entityId) {
        properties.remove(entityId);
    }

    /** Whether the entity has a property under the key (both not null). */
    protected final boolean hasProperty(Long entityId, String propertyKey) {
        return properties.getOrDefault(entityId, Map.of()).containsKey(propertyKey);
    }

    /** New errors holding the refusal, if any, to read (edit false) or change (edit true) the entity's properties. */
    protected final ErrorCollection checkEntity(ApplicationUser user, Long entityId, boolean edit) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (entityId == null || !entityExists(entityId)) {
            errors.addErrorMessage(noEntityMessage(entityId));
        } else if (edit ? !canEdit(user, entityId) : !canView(user, entityId)) {
            errors.addErrorMessage(noPermissionMessage(entityId, edit));
        }
        return errors;
    }

    protected static boolean isJson(String value) {
        try {
            JsonParser.parseString(value);
            return true;
        } catch (JsonParseException e) {
            return false;
        }
    }

    /** A stored property. */
    public static class Property implements EntityProperty {
        private final Long entityId;
        private final String key;
        private final String value;

        public Property(Long entityId, String key, String value) {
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

    /** A read or write's outcome; the plug-in reaches getEntityProperty by reflection, so the class is public. */
    public static class Result extends ServiceResultImpl implements PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public Result(ErrorCollection errors, EntityProperty entityProperty) {
            super(errors);
            this.entityProperty = Option.option(entityProperty);
        }

        @Override
        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    public static class SetValidation extends ServiceResultImpl implements SetPropertyValidationResult {
        private final Long entityId;
        private final String key;
        private final String value;

        public SetValidation(ErrorCollection errors, Long entityId, String key, String value) {
            super(errors);
            this.entityId = entityId;
            this.key = key;
            this.value = value;
        }
    }

    public static class DeleteValidation extends ServiceResultImpl implements DeletePropertyValidationResult {
        private final Long entityId;
        private final String key;

        public DeleteValidation(ErrorCollection errors, Long entityId, String key) {
            super(errors);
            this.entityId = entityId;
            this.key = key;
        }
    }
}
