/*
 * Base for wrappers around an object whose type is checked at construction by comparing names up
 * its class hierarchy rather than by a compile-time type; subclasses pass one name or a list of
 * candidates, and the object is then exposed untyped.
 */
package pl.com.tt.thescheduler.utils.reflection;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractClassWrapper {

    private final String className;
    private final Object wrappedObject;

    /**
     * A null object fails at getClass with NullPointerException; a name match failure throws
     * ClassCastException before any field is set.
     */
    protected AbstractClassWrapper(Object wrappedObject, String className) {
        if (!isInstanceOf(wrappedObject.getClass(), className)) {
            throw new ClassCastException("Cannot cast " + wrappedObject.getClass().getCanonicalName() + " to " + className);
        }
        this.className = className;
        this.wrappedObject = wrappedObject;
    }

    protected AbstractClassWrapper(Object wrappedObject, List<String> possibleClassNames) {
        // Candidates are tried in list order, so the first matching name is recorded; an empty
        // list always throws.
        this.className = possibleClassNames.stream()
                .filter(className -> isInstanceOf(wrappedObject.getClass(), className))
                .findFirst()
                .orElseThrow(
                        () -> new ClassCastException("Cannot cast "
                                + wrappedObject.getClass().getCanonicalName() + " to any of the classes: "
                                + String.join(", ", possibleClassNames)));
        this.wrappedObject = wrappedObject;
    }

    // Matches by name against the class, its superclasses and their directly implemented interfaces.
    private boolean isInstanceOf(Class clazz, String className) {
        // Interfaces are compared by canonical name but the class itself by getName, so a nested
        // class matches only in its Outer$Inner form.
        if (Arrays.stream(clazz.getInterfaces())
                .anyMatch(interfaze -> className.equals(interfaze.getCanonicalName()))) {
            return true;
        }
        if (className.equals(clazz.getName())) {
            return true;
        }
        // Recursion stops at Object, whose superclass is null.
        return clazz.getSuperclass() != null && isInstanceOf(clazz.getSuperclass(), className);
    }

    public Object getWrappedObject() {
        return wrappedObject;
    }
}
