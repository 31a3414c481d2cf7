/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.license;

public interface License {
    /** The licensed number of users. */
    int getUsers();
}
