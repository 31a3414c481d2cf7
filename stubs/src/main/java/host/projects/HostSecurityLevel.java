/* Host stand-in: an issue security level from the seed. */
package host.projects;

import com.atlassian.jira.issue.security.IssueSecurityLevel;

public class HostSecurityLevel implements IssueSecurityLevel {
    private final Long id;
    private final String name;
    private final String description;

    public HostSecurityLevel(Long id, String name, String description) {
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
        return o instanceof IssueSecurityLevel && id.equals(((IssueSecurityLevel) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
