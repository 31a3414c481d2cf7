/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    /** Called once the host has started and the plug-in is ready. */
    void onStart();
}
