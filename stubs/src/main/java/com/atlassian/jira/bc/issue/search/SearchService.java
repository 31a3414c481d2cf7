/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface SearchService {
    /** The number of issues matching the query, whatever the user may see. */
    long searchCountOverrideSecurity(ApplicationUser user, Query query) throws SearchException;
}
