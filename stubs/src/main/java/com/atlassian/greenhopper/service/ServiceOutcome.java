/* Stand-in for the agile add-on's API (host stand-in): the result of its services; the plug-in reads getValue by reflection. */
package com.atlassian.greenhopper.service;

public final class ServiceOutcome<T> {
    private final T value;

    private ServiceOutcome(T value) {
        this.value = value;
    }

    public static <T> ServiceOutcome<T> ok(T value) {
        return new ServiceOutcome<>(value);
    }

    /**
     * Always true in this stub; the agile add-on's ServiceOutcome is invalid when it carries
     * errors.
     */
    public boolean isValid() {
        return true;
    }

    public T getValue() {
        return value;
    }
}
