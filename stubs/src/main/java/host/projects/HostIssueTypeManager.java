/* Host stand-in: the issue types, from the seed's issueTypes. */
package host.projects;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HostIssueTypeManager implements IssueTypeManager {
    private final Map<String, IssueType> issueTypes;

    public HostIssueTypeManager(Map<String, IssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    @Override
    public IssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(issueTypes.values());
    }

    public List<IssueType> getSubTaskIssueTypes() {
        return issueTypes.values().stream().filter(IssueType::isSubTask).collect(Collectors.toList());
    }
}
