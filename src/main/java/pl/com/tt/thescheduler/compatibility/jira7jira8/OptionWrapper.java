/*
 * Gives typed access to an Option-like object whose class is only known at runtime. The
 * constructor hands the object and two fully qualified Option class names to AbstractClassWrapper.
 * isDefined and get then call the same-named methods on the object by reflection, resolving them
 * on its runtime class each time.
 */
package pl.com.tt.thescheduler.compatibility.jira7jira8;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import pl.com.tt.thescheduler.utils.reflection.AbstractClassWrapper;

public class OptionWrapper<T> extends AbstractClassWrapper {
    private static final String JIRA_7_OPTION_PACKAGE = "com.atlassian.fugue.Option";
    private static final String JIRA_8_OPTION_PACKAGE = "io.atlassian.fugue.Option";

    public OptionWrapper(Object option) {
        super(option, Arrays.asList(JIRA_7_OPTION_PACKAGE, JIRA_8_OPTION_PACKAGE));
    }

    public boolean isDefined() {
        try {
            Method isDefinedMethod = getWrappedObject().getClass().getMethod("isDefined");
            // setAccessible is needed because the runtime class may be a non-public implementation
            // class, and invoking a method through such a class would otherwise raise
            // IllegalAccessException.
            isDefinedMethod.setAccessible(true);

            // The boxed result is cast and unboxed, so a null return would throw
            // NullPointerException here, and that exception is not caught below.
            return (boolean) isDefinedMethod.invoke(getWrappedObject());
        } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidMethodException("Cannot find isDefined method in Option object", ex);
        }
    }

    public T get() {
        try {
            Method getMethod = getWrappedObject().getClass().getMethod("get");
            getMethod.setAccessible(true);

            // The cast to T is unchecked because of erasure, so a wrong element type surfaces as
            // ClassCastException at the caller, not here.
            return (T) getMethod.invoke(getWrappedObject());
        } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new InvalidMethodException("Cannot find get method in Option object", ex);
        }
    }
}
