/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.operand;

/** A literal right-hand side, e.g. the project id in "project = 10000". */
public final class SingleValueOperand implements Operand {
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getDisplayString() {
        return longValue != null ? longValue.toString() : "\"" + stringValue + "\"";
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
