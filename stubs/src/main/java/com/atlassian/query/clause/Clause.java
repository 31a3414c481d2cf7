/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.clause;

/** A node of a JQL where clause. */
public interface Clause {
    String getName();
}
