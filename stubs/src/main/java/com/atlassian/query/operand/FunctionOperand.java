/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.query.operand;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A JQL function call as the right-hand side of a clause: name(arg, ...). */
public final class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, String... args) {
        this(name, Arrays.asList(args));
    }

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = List.copyOf(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public String getDisplayString() {
        return name + "(" + args.stream().map(a -> "\"" + a + "\"").collect(Collectors.joining(", ")) + ")";
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
