/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    /** Registers the object's @EventListener methods. */
    void register(Object listener);

    void unregister(Object listener);
}
