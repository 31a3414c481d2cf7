/* Host stand-in: a project from the seed. */
package host.projects;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HostProject implements Project {
    private final Long id;
    private final String key;
    private final String name;
    private final String leadUserKey;
    private final List<IssueType> issueTypes;
    private final IssueType defaultIssueType;
    private final String workflowName;
    private final Avatar avatar;
    private final ProjectCategory category;

    public HostProject(Long id, String key, String name, String leadUserKey, List<IssueType> issueTypes,
                       IssueType defaultIssueType, String workflowName, Long avatarId, String categoryName) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.leadUserKey = leadUserKey;
        this.issueTypes = Collections.unmodifiableList(issueTypes);
        this.defaultIssueType = defaultIssueType;
        this.workflowName = workflowName;
        this.avatar = new ProjectAvatar(avatarId);
        this.category = categoryName == null ? null : new Category(categoryName);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLeadUserKey() {
        return leadUserKey;
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return issueTypes;
    }

    /** The issue type scheme's default, or null. */
    public IssueType getDefaultIssueType() {
        return defaultIssueType;
    }

    /** Name of the workflow the project's issues follow. */
    public String getWorkflowName() {
        return workflowName;
    }

    @Override
    public Avatar getAvatar() {
        return avatar;
    }

    @Override
    public ProjectCategory getProjectCategoryObject() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && id.equals(((Project) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key + " (" + id + ")";
    }

    static final class ProjectAvatar implements Avatar {
        private final Long id;

        ProjectAvatar(Long id) {
            this.id = id;
        }

        @Override
        public Long getId() {
            return id;
        }
    }

    static final class Category implements ProjectCategory {
        private final String name;

        Category(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
