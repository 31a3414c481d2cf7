/* Host stand-in: a project's issue types (its scheme) and the scheme's default type. */
package host.projects;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class HostIssueTypeSchemeManager implements IssueTypeSchemeManager {
    private final HostProjectManager projectManager;

    public HostIssueTypeSchemeManager(HostProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        HostProject hostProject = project == null ? null : projectManager.getHostProject(project.getId());
        return hostProject == null ? Collections.emptyList() : new ArrayList<>(hostProject.getIssueTypes());
    }

    @Override
    public Collection<IssueType> getNonSubTaskIssueTypesForProject(Project project) {
        return getIssueTypesForProject(project).stream().filter(t -> !t.isSubTask()).collect(Collectors.toList());
    }

    @Override
    public IssueType getDefaultIssueType(Project project) {
        HostProject hostProject = project == null ? null : projectManager.getHostProject(project.getId());
        return hostProject == null ? null : hostProject.getDefaultIssueType();
    }
}
