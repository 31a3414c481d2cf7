/*
 * Web action that resolves a project key to a project, requires the logged-in user to hold the
 * project-administer permission on it, and records the project's id. doDefault returns ERROR with
 * a message when no key is given, the no-permission action key when the project is missing or the
 * user lacks rights, and SUCCESS otherwise, with projectId set. Two injected Jira managers do the
 * lookup and the permission check.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class TheSchedulerProjectConfig extends JiraWebActionSupport{

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    
    /**
     * Set through setProjectKey before doDefault runs; null or empty makes doDefault fail with an
     * error message.
     */
    private String projectKey;
    /**
     * Stays null until doDefault succeeds.
     */
    private Long projectId;

    @Autowired
    public TheSchedulerProjectConfig(
        @ComponentImport PermissionManager permissionManager,
        @ComponentImport ProjectManager projectManager

    ) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    @Override
    public String doDefault() throws Exception {
        if (StringUtils.isEmpty(projectKey)) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.project.key.empty"));
            return ERROR;
        }

        // A key matching no project gives null, which the helper counts as lacking permission, so
        // an unknown key gets the same result as an unauthorised user and getId below never runs
        // on null.
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (userHasNoAdministerPermission(project)) {
            return TheSchedulerAction.NO_PROJECT_ADMIN_PERMISSION.getActionKey();
        }
        projectId = project.getId();
        // Stores the id as the selected project through the inherited setter, besides the field
        // read by getProjectId.
        setSelectedProjectId(projectId);
        return SUCCESS;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Long getProjectId() {
        return projectId;
    }

    /**
     * The null check must come first so hasPermission is never called with a null project.
     */
    private boolean userHasNoAdministerPermission(Project project) {
        return project == null ||
            !permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, getLoggedInUser());
    }


}
