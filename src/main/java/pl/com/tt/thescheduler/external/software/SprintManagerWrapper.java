/*
 * Reflectively calls the Jira Software sprint manager to load one sprint by id, unwrapping the
 * outcome object it returns into an Optional SprintWrapper.
 */
package pl.com.tt.thescheduler.external.software;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import pl.com.tt.thescheduler.external.InvalidJiraServiceException;
import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

public class SprintManagerWrapper extends AbstractClassWrapper {

    private final static String className = "com.atlassian.greenhopper.service.sprint.SprintManager";

    public SprintManagerWrapper(final Object sprintManager) {
        super(sprintManager, className);
    }

    public Optional<SprintWrapper> getSprint(final Long id) {
        final Object sprint;
        try {
            // The target takes a primitive long, so the boxed id is unboxed by Method.invoke.
            final Method getSprintMethod = getWrappedObject().getClass().getMethod("getSprint", Long.TYPE);
            final Object serviceOutcome = getSprintMethod.invoke(getWrappedObject(), id);
            // The call returns an outcome object, whose getValue is read reflectively to get the
            // sprint itself.
            final Method getValueMethod = serviceOutcome.getClass().getMethod("getValue");
            sprint = getValueMethod.invoke(serviceOutcome);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidJiraServiceException("Error while invoking getSprint method from SprintManager", ex);
        }
        // A null value from the outcome, such as for an unknown id, becomes an empty Optional
        // instead of an exception.
        if (sprint == null) {
            return Optional.empty();
        }
        return Optional.of(new SprintWrapper(sprint));
    }
}
