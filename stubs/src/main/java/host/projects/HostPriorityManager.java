/* Host stand-in: the priorities (in sequence order) and the default one, from the seed. */
package host.projects;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HostPriorityManager implements PriorityManager {
    private final Map<String, Priority> priorities;
    private final String defaultPriorityId;

    public HostPriorityManager(Map<String, Priority> priorities, String defaultPriorityId) {
        this.priorities = priorities;
        this.defaultPriorityId = defaultPriorityId;
    }

    @Override
    public List<Priority> getPriorities() {
        List<Priority> list = new ArrayList<>(priorities.values());
        list.sort(Comparator.comparing(Priority::getSequence));
        return list;
    }

    @Override
    public Priority getPriority(String id) {
        return id == null ? null : priorities.get(id);
    }

    @Override
    public Priority getDefaultPriority() {
        return getPriority(defaultPriorityId);
    }
}
