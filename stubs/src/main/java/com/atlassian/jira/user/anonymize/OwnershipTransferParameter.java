/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

public interface OwnershipTransferParameter {
    String getCurrentUserKey();

    String getTransferToUserKey();
}
