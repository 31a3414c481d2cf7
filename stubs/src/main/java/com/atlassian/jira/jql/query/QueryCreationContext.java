/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** The context a JQL function's values are computed in: the searching user (may be null). */
public interface QueryCreationContext {
    ApplicationUser getApplicationUser();
}
