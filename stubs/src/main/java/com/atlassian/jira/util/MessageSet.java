/* Stand-in for the host's API: only the members this plug-in calls (the host reads the others). */
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    void addErrorMessage(String message);

    Set<String> getErrorMessages();

    boolean hasAnyErrors();
}
