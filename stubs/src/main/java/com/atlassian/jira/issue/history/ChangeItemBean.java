/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.history;

/** One changed field of an issue change: field name and old/new raw values (ids). */
public class ChangeItemBean {
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;

    public ChangeItemBean(String field, String from, String fromString, String to, String toString) {
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    @Override
    public String toString() {
        return field + ": " + from + " -> " + to;
    }
}
