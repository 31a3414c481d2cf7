/* Stand-in for the host's API: only the members this plug-in calls. */
package com.opensymphony.workflow.loader;

public class ResultDescriptor {
    private final int step;

    public ResultDescriptor(int step) {
        this.step = step;
    }

    /** Id of the step this result leads to. */
    public int getStep() {
        return step;
    }
}
