/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.application.api;

/** Names an application installed in the host (the plug-in only passes keys on). */
public interface ApplicationKey {
}
