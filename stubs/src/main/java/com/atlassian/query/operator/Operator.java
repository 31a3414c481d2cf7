/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.operator;

/**
 * Only two operators here; the real JQL Operator also has NOT_EQUALS, NOT_IN, IS and others.
 */
public enum Operator {
    EQUALS("="),
    IN("in");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
