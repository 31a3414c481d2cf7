/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

/** Published by the host after a project has been deleted. */
public class ProjectDeletedEvent {
    private final Project project;

    public ProjectDeletedEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
