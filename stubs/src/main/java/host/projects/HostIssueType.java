/* Host stand-in: an issue type from the seed. */
package host.projects;

import com.atlassian.jira.issue.issuetype.IssueType;
import host.HostConstant;

public class HostIssueType extends HostConstant<IssueType, String> implements IssueType {
    private final boolean subTask;

    public HostIssueType(String id, String name, boolean subTask) {
        super(IssueType.class, IssueType::getId, id, name);
        this.subTask = subTask;
    }

    @Override
    public String getNameTranslation() {
        return getName();
    }

    @Override
    public String getIconUrl() {
        return "/images/icons/issuetypes/" + HostUrls.slug(getName()) + ".svg";
    }

    @Override
    public String getCompleteIconUrl() {
        return HostUrls.complete(getIconUrl());
    }

    @Override
    public boolean isSubTask() {
        return subTask;
    }
}
