/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

/** A leaf clause: field, operator, operand (e.g. issue in someFunction("1")). */
public interface TerminalClause extends Clause {
    Operator getOperator();

    Operand getOperand();
}
