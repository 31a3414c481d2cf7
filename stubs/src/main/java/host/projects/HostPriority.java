/* Host stand-in: a priority from the seed. */
package host.projects;

import com.atlassian.jira.issue.priority.Priority;

public class HostPriority implements Priority {
    private final String id;
    private final String name;
    private final Long sequence;

    public HostPriority(String id, String name, Long sequence) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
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
    public String getCompleteIconUrl() {
        return HostUrls.complete("/images/icons/priorities/" + HostUrls.slug(name) + ".svg");
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Priority && id.equals(((Priority) o).getId());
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
