/* Stand-in for the host's API: only the members this plug-in calls. */
package com.opensymphony.workflow.loader;

public class ActionDescriptor {
    private final int id;
    private final String name;
    private final ResultDescriptor unconditionalResult;

    public ActionDescriptor(int id, String name, ResultDescriptor unconditionalResult) {
        this.id = id;
        this.name = name;
        this.unconditionalResult = unconditionalResult;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ResultDescriptor getUnconditionalResult() {
        return unconditionalResult;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
