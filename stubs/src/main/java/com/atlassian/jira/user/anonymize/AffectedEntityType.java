/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

public enum AffectedEntityType {
    TRANSFER_OWNERSHIP
}
