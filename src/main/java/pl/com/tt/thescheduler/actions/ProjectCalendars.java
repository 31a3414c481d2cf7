/*
 * Web action that opens the calendar page for a project given by key, and admits only users who
 * can administer that project. doDefault validates the key, resolves the project and checks
 * permission. It then exposes the project id and the instance's date-picker format to the page.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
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
public class ProjectCalendars extends JiraWebActionSupport
{

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;

    private String projectKey;
    private Long projectId;

    @Autowired
    public ProjectCalendars(@ComponentImport PermissionManager permissionManager,
                            @ComponentImport ProjectManager projectManager)
    {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    @Override
    public String doDefault() throws Exception
    {
        // A null or empty key fails before any lookup, with a localized error.
        if (StringUtils.isEmpty(projectKey))
        {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.project.key.empty"));
            return "error";
        }

        Project project = projectManager.getProjectObjByKey(projectKey);
        // An unknown key resolves to null and is sent to the same no-permission result as a real
        // denial.
        if (userHasNoAdministerPermission(project))
        {
            return TheSchedulerAction.NO_PROJECT_ADMIN_PERMISSION.getActionKey();
        }

        projectId = project.getId();
        // Marks this project as the selected project for the current user.
        setSelectedProjectId(projectId);
        return "success";
    }

    public String getDatePickerFormat()
    {
        // The Java date format configured for Jira's date picker, read again on each call.
        return ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
    }

    public String getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public Long getProjectId() { return projectId; }

    private boolean userHasNoAdministerPermission(Project project)
    {
        // True when the project is null or the logged-in user lacks ADMINISTER_PROJECTS on it; a
        // null project short-circuits before the permission check.
        return project == null || !permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, getLoggedInUser());
    }
}
