/*
 * Decides whether a user may act on a scheduled job, and filters job lists down to the jobs the
 * user may act on. Each decision first grants access to Jira administrators, to administrators of
 * the job's project and to the job's creator. Otherwise the creator must still resolve in Jira,
 * and the job's share must allow the user through the everyone flag, project leadership, a group,
 * the user's own key or a project role. The two hasActionsPermission variants apply the share
 * rules differently: one matches against group names and role ids that
 * filterByHasActionsPermission collects once, and the other asks the group and role managers entry
 * by entry. The admin and creator checks pass through checkUserAndKey, so a null user or a user
 * without a key never counts as admin or creator.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.SharedGroup;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.SharedUser;

@Service
public class PermissionService {
    private final GroupManager groupManager;
    private final ProjectManager projectManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final PermissionManager permissionManager;
    private final ProjectRoleManager projectRoleManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueFieldParamService issueFieldParamService;


    /**
     * Jira services arrive as imported components, while the plugin's own IssueFieldParamService
     * supplies the creator lookups used by sjCreatorExistInJira and
     * isAdminOrProjectAdministerOrCreator.
     */
    @Autowired
    public PermissionService(@ComponentImport GroupManager groupManager,
                             @ComponentImport ProjectManager projectManager,
                             @ComponentImport GlobalPermissionManager globalPermissionManager,
                             @ComponentImport PermissionManager permissionManager,
                             @ComponentImport ProjectRoleManager projectRoleManager,
                             @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                             IssueFieldParamService issueFieldParamService) {

        this.globalPermissionManager = globalPermissionManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueFieldParamService = issueFieldParamService;
    }

    /**
     * True when any role id on the share appears in userRoles. A share whose role list is null
     * grants nothing. userRoles has no null check here, so callers pass a collection, possibly
     * empty, whenever the share lists roles.
     */
    public boolean hasPermissionsByRoles(ScheduledJobShare share, Collection<Long> userRoles) {
        if (share.getRoles() != null) {
            return share.getRoles().stream()
                    .map(SharedRole::getRoleId)
                    .anyMatch(userRoles::contains);
        } else {
            return false;
        }
    }

    /**
     * Collects the shared users' keys into a set and tests the user's key against it. A null user
     * or a null user list yields false.
     */
    public boolean hasPermissionsByUsers(ScheduledJobShare share, ApplicationUser user) {
        if (share.getUsers() != null && user != null) {
            final HashSet<String> sharedUserKeys = share.getUsers().stream()
                    .map(SharedUser::getUserKey)
                    .collect(Collectors.toCollection(HashSet::new));
            final String currentUserKey = user.getKey();
            return sharedUserKeys.contains(currentUserKey);
        } else {
            return false;
        }
    }

    /**
     * Matches the share's group names against the user's group names, and yields false when either
     * list is null. Example: share groups [dev, qa] and user groups [qa] give true.
     */
    public boolean hasPermissionsByGroups(ScheduledJobShare share, Collection<String> userGroups) {
        if (share.getGroups() != null && userGroups != null) {
            return share.getGroups().stream()
                    .map(SharedGroup::getGroupName)
                    .anyMatch(userGroups::contains);
        } else {
            return false;
        }
    }

    /**
     * Lead access needs both the share's lead flag and the user actually leading the given
     * project. A null share yields false.
     */
    public boolean hasPermissionsByLead(ScheduledJobShare share, ApplicationUser user, Project project) {
        return share != null && share.isLead() && isProjectLead(user, project);
    }

    public boolean isProjectLead(ApplicationUser user, @Nullable Project project) {
        // Requires a non-null user key before comparing, so a user without a key is never treated
        // as lead, nor is anyone in a project without a lead key.
        return project != null && checkUserAndKey(user) && user.getKey().equals(project.getLeadUserKey());
    }

    /**
     * Looks up the user's group names, and the user's role ids in the project of projectId, once
     * each. It then keeps, in original order, each job that the four-argument hasActionsPermission
     * accepts. Role ids therefore refer to that one project for every job in the list, while lead
     * checks use each job's own project.
     */
    public List<ScheduledJob> filterByHasActionsPermission(List<ScheduledJob> jobList,
                                                          ApplicationUser user, Long projectId) {
        Project project = projectManager.getProjectObj(projectId);
        final HashSet<String> userGroups = new HashSet<>(groupManager.getGroupNamesForUser(user));
        final HashSet<Long> userRoleIds = projectRoleManager.getProjectRoles(user, project).stream()
                .map(ProjectRole::getId)
                .collect(Collectors.toCollection(HashSet::new));
        return jobList.stream()
                .filter(scheduledJob -> hasActionsPermission(scheduledJob, user, userGroups, userRoleIds))
                .collect(Collectors.toList());
    }

    /**
     * True when the creator stored on the job still resolves through IssueFieldParamService.
     */
    public boolean sjCreatorExistInJira(ScheduledJob scheduledJob){
        return issueFieldParamService.getSJCreator(scheduledJob) != null;
    }

    public boolean hasActionsPermission(ScheduledJob scheduledJob, ApplicationUser user,
                                         Collection<String> userGroups, Collection<Long> userRoles) {
        // Admin, project-admin and creator access is checked before the creator-existence test. A
        // job whose creator no longer resolves therefore stays open to those users but is closed
        // to everyone else, whatever its share says.
        if (isAdminOrProjectAdministerOrCreator(user, scheduledJob)) return true;
        else if(!sjCreatorExistInJira(scheduledJob)) return false;
        Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        ScheduledJobShare share = scheduledJob.getShare();
        // With a share present, one matching rule is enough. A job without a share grants nothing
        // beyond the admin and creator path. Example: a share with everyone false and groups [dev]
        // gives true when userGroups contains dev.
        if (share != null)
            return share.isEveryone() || hasPermissionsByLead(share, user, project)
                    || hasPermissionsByGroups(share, userGroups)
                    || hasPermissionsByUsers(share, user) || hasPermissionsByRoles(share, userRoles);
        return false;
    }

    /**
     * methods to check is user has actions permission for scheduled job
     */
    public boolean hasActionsPermission(ApplicationUser user, ScheduledJob scheduledJob) {
        // Follows the same order as the list variant, but asks the group and role managers about
        // membership during this call instead of using precomputed collections.
        if (isAdminOrProjectAdministerOrCreator(user, scheduledJob)) return true;
        else if(!sjCreatorExistInJira(scheduledJob)) return false;
        Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        ScheduledJobShare share = scheduledJob.getShare();
        if (share != null) {
            if (share.isEveryone()) return true;
            // The lead check goes through isProjectLead, so a null user or key is never treated
            // as lead. It can only get here through the creator-missing branch being false.
            if (share.isLead() && isProjectLead(user, project)) return true;
            if (share.getGroups() != null) {
                for (SharedGroup sharedGroup : share.getGroups()) {
                    // Asks GroupManager about each shared group name in turn, and returns at the
                    // first match.
                    if (groupManager.isUserInGroup(user, sharedGroup.getGroupName())) return true;
                }
            }
            // User matching needs a user with a key, then compares each shared key with that key.
            if (share.getUsers() != null && checkUserAndKey(user)) {
                for (SharedUser sharedUser : share.getUsers()) {
                    if (sharedUser.getUserKey().equals(user.getKey())) return true;
                }
            }
            if (share.getRoles() != null) {
                for (SharedRole sharedRole : share.getRoles()) {
                    // Each shared role id is first resolved to a role, and ids with no role are
                    // skipped. Membership is tested in the job's own project.
                    ProjectRole projectRole = projectRoleManager.getProjectRole(sharedRole.getRoleId());
                    if (projectRole != null && projectRoleManager.isUserInProjectRole(user, projectRole, project)) return true;
                }
            }
        }
        return false;
    }

    public boolean hasPermissionForCurrentUser(ScheduledJob scheduledJob){
        // The logged-in user may be null. Such a user fails the admin and creator checks but can
        // still pass through a share marked for everyone.
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        return hasActionsPermission(currentUser, scheduledJob);
    }

    public boolean isAdminOrProjectAdministerOrCreator(@Nullable ApplicationUser user, ScheduledJob scheduledJob) {
        // Short-circuits in order: null user or key, Jira admin, admin of the job's project, then
        // job creator.
        return checkUserAndKey(user) && (isJiraAdmin(user)
                || isProjectAdminByScheduledJob(user, scheduledJob)
                || issueFieldParamService.isScheduledJobCreator(user, scheduledJob)
        );
    }

    public boolean isJiraAdmin(ApplicationUser user) {
        // Checks the global ADMINISTER permission, behind the null user and key guard.
        return checkUserAndKey(user) && globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    public boolean isProjectAdmin(ApplicationUser user, Project project) {
        // Checks ADMINISTER_PROJECTS in the given project, behind the same guard.
        return checkUserAndKey(user) && permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }

    public boolean isProjectAdminByScheduledJob(ApplicationUser user, ScheduledJob scheduledJob) {
        // Resolves the job's project by id. If no project exists, the user is not treated as its
        // admin.
        Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
        if (project != null) {
            return checkUserAndKey(user)
                    && permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
        }
        return false;
    }

    public boolean checkUserAndKey(ApplicationUser applicationUser){
        // Shared guard: a user counts only when present and carrying a key.
        return applicationUser != null && applicationUser.getKey() != null;
    }
}
