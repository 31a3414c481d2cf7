/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public class ServiceOutcomeImpl<T> extends ServiceResultImpl implements ServiceOutcome<T> {
    private final T value;

    public ServiceOutcomeImpl(ErrorCollection errorCollection, T value) {
        super(errorCollection);
        this.value = value;
    }

    public static <T> ServiceOutcomeImpl<T> ok(T value) {
        return new ServiceOutcomeImpl<>(null, value);
    }

    public static <T> ServiceOutcomeImpl<T> from(ErrorCollection errorCollection) {
        return new ServiceOutcomeImpl<>(errorCollection, null);
    }

    @Override
    public T get() {
        return value;
    }
}
