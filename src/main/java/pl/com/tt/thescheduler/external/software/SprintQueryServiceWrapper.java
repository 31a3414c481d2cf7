/*
 * Reflectively runs the Jira Software sprint query service for a user and a JQL query, unwraps the
 * outcome object and converts each sprint into a SprintWrapper. Reflection failures and exceptions
 * from the service become InvalidJiraServiceException. JiraSoftwareServiceImpl uses it to count a
 * project's active sprints.
 */
package pl.com.tt.thescheduler.external.software;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import pl.com.tt.thescheduler.external.InvalidJiraServiceException;
import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

public class SprintQueryServiceWrapper extends AbstractClassWrapper {

    private final static String className = "com.atlassian.greenhopper.service.sprint.SprintQueryService";

    public SprintQueryServiceWrapper(final Object sprintQueryService) {
        super(sprintQueryService, className);
    }

    public List<SprintWrapper> getSprints(final ApplicationUser user, final Query query) {
        final List<?> sprints;
        try {
            // Looked up on the wrapped object's runtime class by the exact parameter types
            // ApplicationUser and Query, so a signature mismatch ends in the NoSuchMethodException
            // branch.
            final Method getSprintMethod = getWrappedObject().getClass().getMethod("getSprints", ApplicationUser.class, Query.class);
            final Object serviceOutcome = getSprintMethod.invoke(getWrappedObject(), user, query);
            // As in SprintManagerWrapper, a null getValue result is guarded and
            // yields an empty list.
            final Method getValueMethod = serviceOutcome.getClass().getMethod("getValue");
            // The outcome value is assumed to be a List; each element is passed unchecked to
            // SprintWrapper.
            sprints = (List) getValueMethod.invoke(serviceOutcome);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidJiraServiceException("Error while invoking getSprints method from SprintQueryService", ex);
        }
        if (sprints == null) {
            // A fresh mutable list is returned, so callers may add to it.
            return new ArrayList<>();
        }
        return sprints.stream()
                .map(SprintWrapper::new)
                .collect(Collectors.toList());
    }
}
