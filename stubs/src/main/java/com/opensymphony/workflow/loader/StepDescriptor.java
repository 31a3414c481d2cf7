/* Stand-in for the host's API: only the members this plug-in calls. */
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

public class StepDescriptor {
    private final int id;
    private final String name;
    private final List<ActionDescriptor> actions = new ArrayList<>();

    public StepDescriptor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The actions leaving this step (mutable). */
    public List<ActionDescriptor> getActions() {
        return actions;
    }
}
