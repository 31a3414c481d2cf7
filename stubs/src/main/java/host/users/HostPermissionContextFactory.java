/* Host stand-in: builds the permission context (just the project) that PermissionSchemeManager is asked about. */
package host.users;

import com.atlassian.jira.permission.PermissionContext;
import com.atlassian.jira.permission.PermissionContextFactory;
import com.atlassian.jira.project.Project;

public class HostPermissionContextFactory implements PermissionContextFactory {
    @Override
    public PermissionContext getPermissionContext(Project project) {
        return new ProjectContext(project);
    }

    public static class ProjectContext implements PermissionContext {
        private final Project project;

        public ProjectContext(Project project) {
            this.project = project;
        }

        @Override
        public Project getProjectObject() {
            return project;
        }
    }
}
