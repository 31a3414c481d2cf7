/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

/** Entry point of the fluent JQL builder: newBuilder().where()... or newClauseBuilder()... */
public final class JqlQueryBuilder {
    private final JqlClauseBuilder where = new JqlClauseBuilder();

    private JqlQueryBuilder() {
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder();
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public Query buildQuery() {
        return new QueryImpl(where.buildClause());
    }
}
