/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public final class QueryImpl implements Query {
    private final Clause whereClause;

    public QueryImpl(Clause whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public String getQueryString() {
        return whereClause == null ? "" : whereClause.toString();
    }

    @Override
    public String toString() {
        return getQueryString();
    }
}
