/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.clause;

import java.util.List;
import java.util.stream.Collectors;

/** All sub-clauses must match. */
public final class AndClause implements Clause {
    private final List<Clause> clauses;

    public AndClause(List<Clause> clauses) {
        this.clauses = List.copyOf(clauses);
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public String toString() {
        return clauses.stream().map(Object::toString).collect(Collectors.joining(" AND "));
    }
}
