/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/** Collects clauses; several clauses are joined with AND. */
public final class JqlClauseBuilder {
    private final List<Clause> clauses = new ArrayList<>();

    JqlClauseBuilder() {
    }

    /** Adds "project = projectId". */
    public JqlClauseBuilder project(Long projectId) {
        clauses.add(new TerminalClauseImpl("project", Operator.EQUALS, new SingleValueOperand(projectId)));
        return this;
    }

    /** Adds "clauseName operator functionName(args...)". */
    public JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args) {
        clauses.add(new TerminalClauseImpl(clauseName, operator, new FunctionOperand(functionName, args)));
        return this;
    }

    /** The where clause built so far: null when empty, the clause itself when single, else an AND. */
    public Clause buildClause() {
        if (clauses.isEmpty()) {
            return null;
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    public Query buildQuery() {
        return new QueryImpl(buildClause());
    }
}
