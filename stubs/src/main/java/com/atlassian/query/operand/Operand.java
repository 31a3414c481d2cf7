/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.operand;

/** The right-hand side of a JQL clause. */
public interface Operand {
    String getDisplayString();
}
