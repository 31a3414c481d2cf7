/*
 * Reads the entity property out of an EntityPropertyService.PropertyResult by calling
 * getEntityProperty through reflection, and wraps the returned Option-like object in an
 * OptionWrapper typed to EntityProperty.
 */
package pl.com.tt.thescheduler.compatibility.jira7jira8;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertyResultWrapper {
    private final EntityPropertyService.PropertyResult propertyResult;

    public PropertyResultWrapper(EntityPropertyService.PropertyResult propertyResult) {
        this.propertyResult = propertyResult;
    }

    public OptionWrapper<EntityProperty> getEntityProperty() {
        try {
            Method getEntityPropertyMethod = propertyResult.getClass().getMethod("getEntityProperty");

            Object option = getEntityPropertyMethod.invoke(propertyResult);

            // The raw OptionWrapper is returned as OptionWrapper<EntityProperty> by unchecked
            // conversion, so the element type is only checked when a caller uses the value from
            // get.
            return new OptionWrapper(option);
        } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidMethodException("Cannot find getEntityProperty method in PropertyResult object", ex);
        }
    }
}
