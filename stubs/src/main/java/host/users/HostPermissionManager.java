/* Host stand-in: project permissions, evaluated per project from the seed's "projectPermissions" grants:
 * "role:<name>", "group:<name>", "user:<key>", "lead" (the project lead) and "anyone". Inactive users hold none. */
package host.users;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostPermissionManager implements PermissionManager {
    private final HostUserManager userManager;
    private final HostGroupManager groupManager;
    private final HostProjectRoleManager projectRoleManager;
    /** Permission key to its grants. */
    private final Map<String, List<String>> grants = new ConcurrentHashMap<>();

    public HostPermissionManager(HostUserManager userManager, HostGroupManager groupManager,
                                 HostProjectRoleManager projectRoleManager) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
    }

    public void addGrant(String permissionKey, String grant) {
        grants.computeIfAbsent(permissionKey, k -> new CopyOnWriteArrayList<>()).add(grant);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        if (permission == null || project == null) {
            return false;
        }
        // One grant list per permission serves every project, unlike Jira, where each project's
        // permission scheme holds its own grants.
        List<String> permissionGrants = grants.get(permission.permissionKey());
        if (permissionGrants == null || (user != null && !user.isActive())) {
            return false;
        }
        for (String grant : permissionGrants) {
            if (matches(grant, project, user)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        if (issue == null) {
            return false;
        }
        // Only the issue's project is weighed here, while Jira also checks the issue's security
        // level.
        Project project = issue.getProjectObject();
        if (project == null && issue.getProjectId() != null) {
            project = projectManager().getProjectObj(issue.getProjectId());
        }
        return hasPermission(permission, project, user);
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey permission, ApplicationUser user) {
        List<Project> projects = new ArrayList<>();
        for (Project project : projectManager().getProjectObjects()) {
            if (hasPermission(permission, project, user)) {
                projects.add(project);
            }
        }
        return projects;
    }

    /** Every user who holds the permission in the project. */
    public Collection<ApplicationUser> getUsers(ProjectPermissionKey permission, Project project) {
        List<ApplicationUser> users = new ArrayList<>();
        for (ApplicationUser user : userManager.getAllUsers()) {
            if (hasPermission(permission, project, user)) {
                users.add(user);
            }
        }
        return users;
    }

    private boolean matches(String grant, Project project, ApplicationUser user) {
        if ("anyone".equals(grant)) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if ("lead".equals(grant)) {
            return user.getKey().equals(project.getLeadUserKey());
        }
        int colon = grant.indexOf(':');
        String type = colon < 0 ? grant : grant.substring(0, colon);
        String value = colon < 0 ? "" : grant.substring(colon + 1);
        switch (type) {
            case "user":
                return user.getKey().equals(value);
            case "group":
                return groupManager.isUserInGroup(user, value);
            case "role":
                ProjectRole role = projectRoleManager.getProjectRole(value);
                return role != null && projectRoleManager.isUserInProjectRole(user, role, project);
            default:
                return false;
        }
    }

    private static ProjectManager projectManager() {
        return ComponentAccessor.getComponent(ProjectManager.class);
    }
}
