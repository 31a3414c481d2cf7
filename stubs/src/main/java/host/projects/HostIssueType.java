/* Host stand-in: an issue type from the seed. */
package host.projects;

import com.atlassian.jira.issue.issuetype.IssueType;

public class HostIssueType implements IssueType {
    private final String id;
    private final String name;
    private final boolean subTask;

    public HostIssueType(String id, String name, boolean subTask) {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameTranslation() {
        return name;
    }

    @Override
    public String getIconUrl() {
        return "/images/icons/issuetypes/" + HostUrls.slug(name) + ".svg";
    }

    @Override
    public String getCompleteIconUrl() {
        return HostUrls.complete(getIconUrl());
    }

    @Override
    public boolean isSubTask() {
        return subTask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IssueType && id.equals(((IssueType) o).getId());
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
