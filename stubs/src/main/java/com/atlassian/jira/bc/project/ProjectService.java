/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;

public interface ProjectService {
    ServiceOutcome<Project> getProjectById(Long projectId);

    ServiceOutcome<Project> getProjectByKey(String projectKey);
}
