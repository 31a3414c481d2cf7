/* Host stand-in: an issue security level from the seed. */
package host.projects;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import host.HostConstant;

public class HostSecurityLevel extends HostConstant<IssueSecurityLevel, Long> implements IssueSecurityLevel {
    private final String description;

    public HostSecurityLevel(Long id, String name, String description) {
        super(IssueSecurityLevel.class, IssueSecurityLevel::getId, id, name);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
