/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    Project getProjectByCurrentKey(String key);

    List<Project> getProjects();

    List<Project> getProjectObjects();
}
