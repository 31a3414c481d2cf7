/* Host stand-in: project look-ups as service outcomes. */
package host.projects;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.SimpleErrorCollection;

public class HostProjectService implements ProjectService {
    private final ProjectManager projectManager;

    public HostProjectService(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public ServiceOutcome<Project> getProjectById(Long projectId) {
        return outcome(projectManager.getProjectObj(projectId), "No project could be found with id '" + projectId + "'.");
    }

    @Override
    public ServiceOutcome<Project> getProjectByKey(String projectKey) {
        return outcome(projectManager.getProjectObjByKey(projectKey), "No project could be found with key '" + projectKey + "'.");
    }

    private static ServiceOutcome<Project> outcome(Project project, String error) {
        if (project != null) {
            return ServiceOutcomeImpl.ok(project);
        }
        SimpleErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(error);
        return ServiceOutcomeImpl.from(errors);
    }
}
