/* Stand-in for the agile add-on's API (host stand-in): the sprint manager; the plug-in calls getSprint(long) by reflection. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;

public interface SprintManager {
    /** The sprint with that id; the outcome's value is null when there is none. */
    ServiceOutcome<Sprint> getSprint(long sprintId);
}
