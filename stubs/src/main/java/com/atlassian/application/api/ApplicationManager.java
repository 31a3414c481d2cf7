/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.application.api;

public interface ApplicationManager {
    /**
     * The plug-in calls this only by reflection (ApplicationManagerWrapper) and reads the result
     * as an Option through isDefined()/get(); the result's class must be named
     * io.atlassian.fugue.Option or com.atlassian.fugue.Option (or extend/implement one).
     */
    Object getApplication(ApplicationKey key);
}
