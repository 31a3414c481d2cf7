/* Stand-in for the agile add-on's API (host stand-in): sprint queries; the plug-in calls getSprints by reflection. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.List;

public interface SprintQueryService {
    /** The sprints of the projects the query selects (all sprints for a query without a project clause). */
    ServiceOutcome<List<Sprint>> getSprints(ApplicationUser user, Query query);
}
