/* Host stand-in: a project role, read from the seed's "projectRoles" section. */
package host.users;

import com.atlassian.jira.security.roles.ProjectRole;
import host.HostConstant;

public class HostProjectRole extends HostConstant<ProjectRole, Long> implements ProjectRole {
    private final String description;

    public HostProjectRole(Long id, String name, String description) {
        super(ProjectRole.class, ProjectRole::getId, id, name);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** Just the name, unlike the other constants. */
    @Override
    public String toString() {
        return getName();
    }
}
