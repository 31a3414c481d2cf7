/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

/** A parsed JQL query; the host's search service reads its where clause. */
public interface Query {
    /** The where clause, or null for a query that matches everything. */
    Clause getWhereClause();

    String getQueryString();
}
