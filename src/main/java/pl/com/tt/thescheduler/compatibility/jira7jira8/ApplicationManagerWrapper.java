/*
 * Calls getApplication on a Jira ApplicationManager through reflection instead of a direct call,
 * and wraps whatever it returns in an OptionWrapper so callers can test and read the result
 * without linking to one Option class.
 */
package pl.com.tt.thescheduler.compatibility.jira7jira8;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationManagerWrapper {
    private final ApplicationManager applicationManager;

    public ApplicationManagerWrapper(ApplicationManager applicationManager) {
        this.applicationManager = applicationManager;
    }

    public OptionWrapper getApplication(ApplicationKey applicationKey) {
        try {
            // The method is looked up on the runtime class at each call, and a lookup, access or
            // invocation failure is rethrown as InvalidMethodException with the original cause
            // attached.
            Method getApplicationMethod = applicationManager.getClass().getMethod("getApplication", ApplicationKey.class);

            Object option = getApplicationMethod.invoke(applicationManager, applicationKey);

            return new OptionWrapper(option);
        } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidMethodException("Cannot find getApplication method in ApplicationManager object", ex);
        }
    }
}
