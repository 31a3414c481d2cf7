/* Host stand-in: the statuses, from the seed's statuses. */
package host.projects;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class HostStatusManager implements StatusManager {
    private final Map<String, Status> statuses;

    public HostStatusManager(Map<String, Status> statuses) {
        this.statuses = statuses;
    }

    @Override
    public Status getStatus(String id) {
        return id == null ? null : statuses.get(id);
    }

    public Collection<Status> getStatuses() {
        return new ArrayList<>(statuses.values());
    }
}
