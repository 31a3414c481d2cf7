/* Stand-in for the agile add-on's API (host stand-in): a sprint; the plug-in calls getId and isActive by reflection. */
package com.atlassian.greenhopper.service.sprint;

public final class Sprint {
    public enum State {
        FUTURE, ACTIVE, CLOSED
    }

    private final Long id;
    private final String name;
    private final State state;

    public Sprint(Long id, String name, State state) {
        this.id = id;
        this.name = name;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sprint && id.equals(((Sprint) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Sprint[id=" + id + ",state=" + state + ",name=" + name + "]";
    }
}
