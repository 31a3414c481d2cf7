/* Host stand-in: a priority from the seed. */
package host.projects;

import com.atlassian.jira.issue.priority.Priority;
import host.HostConstant;

public class HostPriority extends HostConstant<Priority, String> implements Priority {
    private final Long sequence;

    public HostPriority(String id, String name, Long sequence) {
        super(Priority.class, Priority::getId, id, name);
        this.sequence = sequence;
    }

    @Override
    public String getNameTranslation() {
        // Gives the plain name, while Jira translates it for the current user's locale.
        return getName();
    }

    @Override
    public String getCompleteIconUrl() {
        return HostUrls.complete("/images/icons/priorities/" + HostUrls.slug(getName()) + ".svg");
    }

    @Override
    public Long getSequence() {
        return sequence;
    }
}
