/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
