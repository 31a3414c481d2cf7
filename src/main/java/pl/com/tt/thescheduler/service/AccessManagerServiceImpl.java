/*
 * Stores the plugin's access settings, a project-lead flag plus lists of project roles, groups and
 * users, through four DAOs, and uses them to decide who may use the plugin where. A user is
 * granted access in a project when the lead flag is on and they lead it, when their key is listed,
 * when they belong to a listed group, or when they hold a listed role in that project. Each query
 * method reads the settings fresh through getAccessManager, resolves the stored role IDs to
 * ProjectRole objects, then combines Jira permission lookups with these grants. The nested builder
 * creates the service from the same dependencies as the constructor.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.PermissionContextFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.AccessGroup;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessRole;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.model.ao.AccessManagerEntity;
import pl.com.tt.thescheduler.model.dao.AccessGroupDao;
import pl.com.tt.thescheduler.model.dao.AccessManagerDao;
import pl.com.tt.thescheduler.model.dao.AccessRoleDao;
import pl.com.tt.thescheduler.model.dao.AccessUserDao;

@Scanned
@Component
public class AccessManagerServiceImpl implements AccessManagerService {
    private final GroupManager groupManager;
    private final PermissionContextFactory permissionContextFactory;
    private final PermissionManager permissionManager;
    private final PermissionSchemeManager permissionSchemeManager;
    private final ProjectManager projectManager;
    private final ProjectRoleManager projectRoleManager;
    private final UserManager userManager;
    private final AccessManagerDao accessManagerDao;
    private final AccessGroupDao accessGroupDao;
    private final AccessRoleDao accessRoleDao;
    private final AccessUserDao accessUserDao;
    private final IssueFieldParamService issueFieldParamService;
    private final PermissionService permissionService;


    @Autowired
    public AccessManagerServiceImpl(@ComponentImport GroupManager groupManager, @ComponentImport PermissionContextFactory permissionContextFactory, @ComponentImport PermissionManager permissionManager, @ComponentImport PermissionSchemeManager permissionSchemeManager, @ComponentImport ProjectManager projectManager, @ComponentImport ProjectRoleManager projectRoleManager, @ComponentImport UserManager userManager, AccessManagerDao accessManagerDao, AccessGroupDao accessGroupDao, AccessRoleDao accessRoleDao, AccessUserDao accessUserDao, IssueFieldParamService issueFieldParamService, PermissionService permissionService) {
        this.groupManager = groupManager;
        this.permissionContextFactory = permissionContextFactory;
        this.permissionManager = permissionManager;
        this.permissionSchemeManager = permissionSchemeManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;
        this.userManager = userManager;
        this.accessManagerDao = accessManagerDao;
        this.accessGroupDao = accessGroupDao;
        this.accessRoleDao = accessRoleDao;
        this.accessUserDao = accessUserDao;
        this.issueFieldParamService = issueFieldParamService;
        this.permissionService = permissionService;
    }

    /**
     * Returns whatever the DAO reads; hasPluginAccessPermission treats a null result as no access.
     */
    @Override
    public AccessManagerModel getAccessManager() {
        return accessManagerDao.read();
    }

    /**
     * Replaces the stored settings wholesale: the main row is updated with the lead flag first
     * because its ID links the child rows, then for roles, groups and users every existing row for
     * that ID is deleted and one row is created per entry in the model. An empty list in the model
     * leaves that kind with no rows at all.
     */
    @Override
    public void update(AccessManagerModel accessManager) {
        AccessManagerEntity accessManagerEntity = accessManagerDao.update(accessManager.isLead());
        //roles
        accessRoleDao.delete(accessRoleDao.readAllForAccessManager(accessManagerEntity.getID()));
        for (AccessRole accessRole : accessManager.getRoles()) {
            accessRoleDao.create(accessRole.getRoleId(), accessManagerEntity.getID());
        }
        //groups
        accessGroupDao.delete(accessGroupDao.readAllForAccessManager(accessManagerEntity.getID()));
        for (AccessGroup accessGroup : accessManager.getGroups()) {
            accessGroupDao.create(accessGroup.getGroupName(), accessManagerEntity.getID());
        }
        //users
        accessUserDao.delete(accessUserDao.readAllForAccessManager(accessManagerEntity.getID()));
        for (AccessUser accessUser : accessManager.getUsers()) {
            accessUserDao.create(accessUser.getUserKey(), accessManagerEntity.getID());
        }
    }

    @Override
    public void initializeAccessTab() {
        // migrateRowToFirstId runs before create; the defaults below are added only when create
        // returns an entity, so a null result leaves the settings without seeded groups or roles.
        accessManagerDao.migrateRowToFirstId();
        AccessManagerEntity accessManagerEntity = accessManagerDao.create(Boolean.TRUE);
        if (accessManagerEntity != null) {
            //group
            Group adminGroup = groupManager.getGroup("jira-administrators");
            if (adminGroup != null) {
                accessGroupDao.create(adminGroup.getName(), accessManagerEntity.getID());
            }

            //role
            ProjectRole adminRole = projectRoleManager.getProjectRole("Administrators");
            if (adminRole != null) {
                accessRoleDao.create(adminRole.getId(), accessManagerEntity.getID());
            }
        }
    }

    /**
     * Returns false when either key is null, the settings are missing, or the project or user
     * cannot be found. Otherwise a lead match returns true at once; then groups, direct users and
     * project roles are tried in that order, and each anyMatch stops at the first hit.
     */
    @Override
    public boolean hasPluginAccessPermission(String userKey, String projectKey) {
        AccessManagerModel accessManagerModel = getAccessManager();
        if (userKey == null || projectKey == null) {
            return false;
        }
        Project project = projectManager.getProjectByCurrentKey(projectKey);
        ApplicationUser applicationUser = userManager.getUserByKey(userKey);
        if (accessManagerModel == null || project == null || applicationUser == null) {
            return false;
        }

        // The lead check compares user keys, so it needs no lookup of the lead user; it is skipped
        // entirely when the lead flag is off.
        if (accessManagerModel.isLead() && Objects.equals(userKey, project.getLeadUserKey())) {
            return true;
        }
        // Roles are resolved only after the lead shortcut, so a lead match costs no role lookups.
        List<ProjectRole> accessManagerRoles = getRolesFromAccessManager(accessManagerModel);


        return accessManagerModel.getGroups().stream().anyMatch(accessManagerGroup -> groupManager.isUserInGroup(applicationUser, accessManagerGroup.getGroupName()))
                || accessManagerModel.getUsers().stream().anyMatch(accessManagerUser -> applicationUser.getKey().equals(accessManagerUser.getUserKey()))
                || accessManagerRoles.stream().anyMatch(accessManagerRole -> projectRoleManager.isUserInProjectRole(applicationUser, accessManagerRole, project));
    }


    /**
     * Starts from every user the project's permission scheme gives create-issue permission, then
     * keeps only active users who also pass the access grants for this project. For example, an
     * active user who can create issues but is not lead and is in no listed group, user list or
     * role is dropped.
     */
    @Override
    public Collection<ApplicationUser> getUsersWithCreateIssueAndSIPermission(Project project) {
        Collection<ApplicationUser> users = permissionSchemeManager.getUsers(ProjectPermissions.CREATE_ISSUES, permissionContextFactory.getPermissionContext(project));
        AccessManagerModel accessManager = getAccessManager();
        List<ProjectRole> accessManagerRoles = getRolesFromAccessManager(accessManager);
        // && binds tighter than ||, so the lead flag gates only the lead test, not the other three
        // grants.
        users = users.stream().filter(user -> user.isActive() &&
                (accessManager.isLead() && isUserProjectLead(user, project) ||
                        accessManager.getUsers().stream().anyMatch(accessManagerUser -> user.getKey().equals(accessManagerUser.getUserKey())) ||
                        accessManager.getGroups().stream().anyMatch(accessManagerGroup -> groupManager.isUserInGroup(user, accessManagerGroup.getGroupName())) ||
                        accessManagerRoles.stream().anyMatch(accessManagerRole -> projectRoleManager.isUserInProjectRole(user, accessManagerRole, project)))
        ).collect(Collectors.toList());
        return users;
    }

    /**
     * For a null user every project is returned, since both steps pass everything through when the
     * user is null.
     */
    @Override
    public Collection<Project> getProjectsWithCreateIssueAndSIPermission(ApplicationUser user) {
        Collection<Project> projectsWithCreateIssuePermission = getProjectsWithCreateIssuePermission(user);
        return filterProjectsWithSIPermission(projectsWithCreateIssuePermission, user);
    }

    /**
     * Starts from the projects where the user can create issues; a Jira admin gets that list as
     * is, with neither the administer-projects nor the access filter applied. Everyone else keeps
     * only projects they can also administer, then the access filter runs.
     */
    @Override
    public Collection<Project> getProjectsWithCreateIssueSIAndAdminPermission(ApplicationUser user) {
        Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, user);
        if (permissionService.isJiraAdmin(user)) return projects;
        // retainAll changes the collection returned by getProjects in place, leaving the
        // intersection of create-issue and administer-projects projects.
        projects.retainAll(permissionManager.getProjects(ProjectPermissions.ADMINISTER_PROJECTS, user));

        return filterProjectsWithSIPermission(projects, user);
    }

    /**
     * A null user gets every project, not a permission-filtered list.
     */
    @Override
    public Collection<Project> getProjectsWithCreateIssuePermission(ApplicationUser user) {
        if (user == null) return projectManager.getProjects();
        return permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, user);
    }


    /**
     * A listed user or a member of a listed group keeps every given project, since those grants
     * hold in all projects. Anyone else keeps only projects where they pass the per-project test,
     * lead with the flag on or holder of a listed role; a null user skips filtering altogether.
     */
    private Collection<Project> filterProjectsWithSIPermission(Collection<Project> projects, ApplicationUser user) {
        if (user == null) return projects;

        AccessManagerModel accessManager = getAccessManager();
        List<ProjectRole> accessManagerRoles = getRolesFromAccessManager(accessManager);
        List<AccessUser> privilegedUsers = accessManager.getUsers();
        List<AccessGroup> privilegedGroups = accessManager.getGroups();

        if (userIsNotPrivileged(user, privilegedUsers) && userDoesNotBelongToAnyGroup(user, privilegedGroups)) {

            Predicate<Project> hasUserProjectRoleFilter = getHasUserProjectRoleFilter(user, accessManager, accessManagerRoles);
            projects = projects.stream()
                    .filter(hasUserProjectRoleFilter)
                    .collect(Collectors.toList());
        }
        return projects;
    }

    /**
     * Resolves each stored role ID through the role manager and drops IDs that resolve to null, so
     * roles deleted since being saved grant nothing.
     */
    private List<ProjectRole> getRolesFromAccessManager(AccessManagerModel accessManager) {
        return accessManager.getRoles().stream()
                .map(this::toProjectRole)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private ProjectRole toProjectRole(AccessRole accessManagerRole) {
        return projectRoleManager.getProjectRole(accessManagerRole.getRoleId());
    }

    /**
     * Also true for an empty group list, since noneMatch on an empty stream is true.
     */
    private boolean userDoesNotBelongToAnyGroup(ApplicationUser user, List<AccessGroup> groups) {
        return groups.stream().noneMatch(accessManagerGroup -> groupManager.isUserInGroup(user, accessManagerGroup.getGroupName()));
    }

    /**
     * Compares keys with Objects.equals, so a null stored key does not throw; an empty list gives
     * true.
     */
    private boolean userIsNotPrivileged(ApplicationUser user, List<AccessUser> privilegedUsers) {
        return privilegedUsers.stream().noneMatch(accessManagerUser -> Objects.equals(user.getKey(), accessManagerUser.getUserKey()));
    }

    /**
     * Builds the per-project test once with the user, settings and resolved roles captured, so the
     * stream filter only has to supply each project.
     */
    private Predicate<Project> getHasUserProjectRoleFilter(ApplicationUser user, AccessManagerModel accessManager, List<ProjectRole> accessManagerRoles) {
        return project -> {
            final boolean userIsProjectLead = accessManager.isLead() && isUserProjectLead(user, project);
            final boolean userHasSomeProjectRole = accessManagerRoles.stream().anyMatch(accessManagerRole -> projectRoleManager.isUserInProjectRole(user, accessManagerRole, project));
            return  userIsProjectLead || userHasSomeProjectRole;
        };
    }

    /**
     * Lead match is by user key; a project with no lead key never matches a user whose key is
     * non-null.
     */
    private boolean isUserProjectLead(ApplicationUser user, Project project) {
        return Objects.equals(user.getKey(), project.getLeadUserKey());
    }


    /**
     * Entry point for building the service by hand with named setters instead of the long
     * constructor.
     */
    public static AccessManagerServiceImplBuilder builder() {
        return new AccessManagerServiceImplBuilder();
    }

    /**
     * Each setter stores one dependency and returns the builder for chaining; any dependency left
     * unset reaches the constructor as null.
     */
    public static class AccessManagerServiceImplBuilder {
        private GroupManager groupManager;
        private PermissionContextFactory permissionContextFactory;
        private PermissionManager permissionManager;
        private PermissionSchemeManager permissionSchemeManager;
        private ProjectManager projectManager;
        private ProjectRoleManager projectRoleManager;
        private UserManager userManager;
        private AccessManagerDao accessManagerDao;
        private AccessGroupDao accessGroupDao;
        private AccessRoleDao accessRoleDao;
        private AccessUserDao accessUserDao;
        private IssueFieldParamService issueFieldParamService;
        private PermissionService permissionService;

        AccessManagerServiceImplBuilder() {
        }

        public AccessManagerServiceImplBuilder groupManager(GroupManager groupManager) {
            this.groupManager = groupManager;
            return this;
        }

        public AccessManagerServiceImplBuilder permissionContextFactory(PermissionContextFactory permissionContextFactory) {
            this.permissionContextFactory = permissionContextFactory;
            return this;
        }

        public AccessManagerServiceImplBuilder permissionManager(PermissionManager permissionManager) {
            this.permissionManager = permissionManager;
            return this;
        }

        public AccessManagerServiceImplBuilder permissionSchemeManager(PermissionSchemeManager permissionSchemeManager) {
            this.permissionSchemeManager = permissionSchemeManager;
            return this;
        }

        public AccessManagerServiceImplBuilder projectManager(ProjectManager projectManager) {
            this.projectManager = projectManager;
            return this;
        }

        public AccessManagerServiceImplBuilder projectRoleManager(ProjectRoleManager projectRoleManager) {
            this.projectRoleManager = projectRoleManager;
            return this;
        }

        public AccessManagerServiceImplBuilder userManager(UserManager userManager) {
            this.userManager = userManager;
            return this;
        }

        public AccessManagerServiceImplBuilder accessManagerDao(AccessManagerDao accessManagerDao) {
            this.accessManagerDao = accessManagerDao;
            return this;
        }

        public AccessManagerServiceImplBuilder accessGroupDao(AccessGroupDao accessGroupDao) {
            this.accessGroupDao = accessGroupDao;
            return this;
        }

        public AccessManagerServiceImplBuilder accessRoleDao(AccessRoleDao accessRoleDao) {
            this.accessRoleDao = accessRoleDao;
            return this;
        }

        public AccessManagerServiceImplBuilder accessUserDao(AccessUserDao accessUserDao) {
            this.accessUserDao = accessUserDao;
            return this;
        }

        public AccessManagerServiceImplBuilder issueFieldParamService(IssueFieldParamService issueFieldParamService) {
            this.issueFieldParamService = issueFieldParamService;
            return this;
        }

        public AccessManagerServiceImplBuilder permissionService(PermissionService permissionService) {
            this.permissionService = permissionService;
            return this;
        }

        /**
         * Passes the fields in the constructor's parameter order.
         */
        public AccessManagerServiceImpl build() {
            return new AccessManagerServiceImpl(groupManager, permissionContextFactory, permissionManager, permissionSchemeManager, projectManager, projectRoleManager, userManager, accessManagerDao, accessGroupDao, accessRoleDao, accessUserDao, issueFieldParamService, permissionService);
        }

        @Override
        public String toString() {
            // Lists every held dependency through its own toString, printing null for unset ones.
            return "AccessManagerServiceImpl.AccessManagerServiceImplBuilder(groupManager=" + groupManager + ", permissionContextFactory=" + permissionContextFactory + ", permissionManager=" + permissionManager + ", permissionSchemeManager=" + permissionSchemeManager + ", projectManager=" + projectManager + ", projectRoleManager=" + projectRoleManager + ", userManager=" + userManager + ", accessManagerDao=" + accessManagerDao + ", accessGroupDao=" + accessGroupDao + ", accessRoleDao=" + accessRoleDao + ", accessUserDao=" + accessUserDao + ", issueFieldParamService=" + issueFieldParamService + ", permissionService=" + permissionService + ")";
        }
    }
}
