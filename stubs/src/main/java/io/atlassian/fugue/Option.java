/* Stand-in for the host's API (fugue's Option): only the members the plug-in reaches by reflection
   (isDefined, get) and the factories the host stand-in builds it with. */
package io.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(Objects.requireNonNull(value, "value"));
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && Objects.equals(((Option<?>) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
