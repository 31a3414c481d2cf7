/* Host stand-in: project roles and, per project, the users and groups that play each role. */
package host.users;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostProjectRoleManager implements ProjectRoleManager {
    private final HostGroupManager groupManager;
    private final List<HostProjectRole> roles = new CopyOnWriteArrayList<>();
    /** Project id to role id to the role's actors in that project. */
    private final Map<Long, Map<Long, Actors>> actors = new ConcurrentHashMap<>();

    public HostProjectRoleManager(HostGroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void addRole(HostProjectRole role) {
        roles.add(role);
    }

    /** Adds users (by key) and groups (by name) as actors of the role in the project. */
    public void addActors(Long projectId, ProjectRole role, Collection<String> userKeys, Collection<String> groupNames) {
        Actors roleActors = actors.computeIfAbsent(projectId, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(role.getId(), id -> new Actors());
        roleActors.userKeys.addAll(userKeys);
        roleActors.groupNames.addAll(groupNames);
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles);
    }

    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        List<ProjectRole> result = new ArrayList<>();
        for (HostProjectRole role : roles) {
            if (isUserInProjectRole(user, role, project)) {
                result.add(role);
            }
        }
        return result;
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        for (HostProjectRole role : roles) {
            if (role.getId().equals(id)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        for (HostProjectRole role : roles) {
            if (role.getName().equalsIgnoreCase(name)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (user == null || projectRole == null || project == null || project.getId() == null) {
            return false;
        }
        Map<Long, Actors> projectActors = actors.get(project.getId());
        Actors roleActors = projectActors == null ? null : projectActors.get(projectRole.getId());
        if (roleActors == null) {
            return false;
        }
        if (roleActors.userKeys.contains(user.getKey())) {
            return true;
        }
        for (String groupName : roleActors.groupNames) {
            if (groupManager.isUserInGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }

    private static final class Actors {
        final Set<String> userKeys = ConcurrentHashMap.newKeySet();
        final Set<String> groupNames = ConcurrentHashMap.newKeySet();
    }
}
