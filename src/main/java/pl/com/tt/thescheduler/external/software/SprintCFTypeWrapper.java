/*
 * Wraps a Jira Software sprint custom field type object and reads an issue's sprint values from it
 * by reflection. Each returned element is wrapped in SprintWrapper.
 */
package pl.com.tt.thescheduler.external.software;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import pl.com.tt.thescheduler.external.InvalidJiraServiceException;
import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

public class SprintCFTypeWrapper extends AbstractClassWrapper {

    private final static String className = "com.atlassian.greenhopper.customfield.sprint.SprintCFType";

    public SprintCFTypeWrapper(final Object sprintCFType) {
        super(sprintCFType, className);
    }

    public Collection<SprintWrapper> getValueFromIssue(final CustomField customField, final Issue issue) {
        final Collection<?> sprints;
        try {
            // The method is looked up on the runtime class of the wrapped object, so only public
            // methods are found; lookup, access and exceptions thrown inside the method all become
            // InvalidJiraServiceException.
            final Method getSprintMethod = getWrappedObject().getClass().getMethod("getValueFromIssue", CustomField.class, Issue.class);
            sprints = (Collection) getSprintMethod.invoke(getWrappedObject(), customField, issue);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidJiraServiceException("Error while invoking getValueFromIssue method from SprintCFType", ex);
        }
        // A null result from the field type is treated as an empty collection, so callers always
        // get a list.
        return (sprints != null ? sprints : Collections.emptyList()).stream()
                .map(SprintWrapper::new)
                .collect(Collectors.toList());
    }
}
