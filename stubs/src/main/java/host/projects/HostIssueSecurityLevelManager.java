/* Host stand-in: issue security levels per project, from the seed's securityLevels. */
package host.projects;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HostIssueSecurityLevelManager implements IssueSecurityLevelManager {
    private final Map<Long, IssueSecurityLevel> levels;
    /** Project key -> the levels of its security scheme. */
    private final Map<String, List<IssueSecurityLevel>> levelsByProjectKey;

    public HostIssueSecurityLevelManager(Map<Long, IssueSecurityLevel> levels, Map<String, List<IssueSecurityLevel>> levelsByProjectKey) {
        this.levels = levels;
        this.levelsByProjectKey = levelsByProjectKey;
    }

    @Override
    public IssueSecurityLevel getSecurityLevel(long id) {
        return levels.get(id);
    }

    /** The project's levels; a user belongs to them when they may browse the project (the seed's "visible to project members"). */
    @Override
    public List<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user) {
        if (project == null || user == null) {
            return Collections.emptyList();
        }
        PermissionManager permissionManager = ComponentAccessor.getComponent(PermissionManager.class);
        // With no PermissionManager registered, every user gets all of the project's levels, while
        // the host checks each level's members.
        if (permissionManager != null && !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            return Collections.emptyList();
        }
        return getSecurityLevels(project);
    }

    /** All levels of the project's scheme. */
    public List<IssueSecurityLevel> getSecurityLevels(Project project) {
        List<IssueSecurityLevel> list = project == null ? null : levelsByProjectKey.get(project.getKey());
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }
}
