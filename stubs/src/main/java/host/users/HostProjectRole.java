/* Host stand-in: a project role, read from the seed's "projectRoles" section. */
package host.users;

import com.atlassian.jira.security.roles.ProjectRole;

public class HostProjectRole implements ProjectRole {
    private final Long id;
    private final String name;
    private final String description;

    public HostProjectRole(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectRole && id.equals(((ProjectRole) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
