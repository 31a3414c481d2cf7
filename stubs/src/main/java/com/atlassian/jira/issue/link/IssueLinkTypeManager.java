/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypes();

    /** Null when no such type. */
    IssueLinkType getIssueLinkType(Long id);
}
