/*
 * Wraps a Jira Software sprint object and reads whether it is active and its id by reflection.
 * Each method lookup and any failure of the call surfaces as InvalidJiraServiceException.
 */
package pl.com.tt.thescheduler.external.software;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.tt.thescheduler.external.InvalidJiraServiceException;
import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

public class SprintWrapper extends AbstractClassWrapper {

    private final static String className = "com.atlassian.greenhopper.service.sprint.Sprint";

    public SprintWrapper(final Object sprint) {
        super(sprint, className);
    }

    public boolean isActive() {
        try {
            // The public method is looked up again on every call; nothing is cached between calls.
            final Method getSprintMethod = getWrappedObject().getClass().getMethod("isActive");
            // The reflective result is a boxed Boolean, unboxed by the cast.
            return (boolean) getSprintMethod.invoke(getWrappedObject());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidJiraServiceException("Error while invoking isActive method from Sprint", ex);
        }
    }

    public Long getId() {
        try {
            final Method getSprintMethod = getWrappedObject().getClass().getMethod("getId");
            // The id comes back as whatever the sprint object returns, cast to Long without
            // conversion.
            return (Long) getSprintMethod.invoke(getWrappedObject());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidJiraServiceException("Error while invoking getId method from Sprint", ex);
        }
    }
}
