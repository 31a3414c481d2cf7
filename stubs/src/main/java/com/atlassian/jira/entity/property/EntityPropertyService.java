/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

public interface EntityPropertyService {
    PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey);

    SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput);

    PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validationResult);

    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey);

    void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult);

    final class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /**
     * The plug-in calls getEntityProperty() by reflection and expects an object whose class is
     * named com.atlassian.fugue.Option or io.atlassian.fugue.Option (methods isDefined() and
     * get() returning the EntityProperty), so its declared type is left open here.
     */
    interface PropertyResult extends ServiceResult {
        Object getEntityProperty();
    }

    interface SetPropertyValidationResult extends ServiceResult {
    }

    interface DeletePropertyValidationResult extends ServiceResult {
    }
}
