/*
 * Declares the plugin's access-settings operations: set up, read and replace the stored settings,
 * decide whether a user may use the plugin in a project, and list users or projects filtered by
 * create-issue permission and those settings.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import pl.com.tt.thescheduler.model.AccessManagerModel;

public interface AccessManagerService {
    public void initializeAccessTab();

    AccessManagerModel getAccessManager();

    void update(AccessManagerModel accessManager);

    boolean hasPluginAccessPermission(String userKey, String projectKey);

    Collection<ApplicationUser> getUsersWithCreateIssueAndSIPermission(Project project);

    Collection<Project> getProjectsWithCreateIssuePermission(ApplicationUser user);

    Collection<Project> getProjectsWithCreateIssueAndSIPermission(ApplicationUser user);

    Collection<Project> getProjectsWithCreateIssueSIAndAdminPermission(ApplicationUser user);
}
