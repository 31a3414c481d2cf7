/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

/** One value produced by an operand (e.g. an issue id returned by a JQL function). */
public final class QueryLiteral {
    private final Operand sourceOperand;
    private final Long longValue;
    private final String stringValue;

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.longValue = longValue;
        this.stringValue = null;
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.longValue = null;
        this.stringValue = stringValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public boolean isEmpty() {
        return longValue == null && stringValue == null;
    }

    public String asString() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueryLiteral)) {
            return false;
        }
        QueryLiteral other = (QueryLiteral) o;
        return Objects.equals(longValue, other.longValue) && Objects.equals(stringValue, other.stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(longValue, stringValue);
    }

    @Override
    public String toString() {
        return String.valueOf(asString());
    }
}
