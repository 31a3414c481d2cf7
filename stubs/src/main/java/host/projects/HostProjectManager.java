/* Host stand-in: the projects, from the seed's projects. deleteProject is a host action the launcher exposes. */
package host.projects;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class HostProjectManager implements ProjectManager {
    private final Map<Long, HostProject> projects = new ConcurrentHashMap<>();
    private final List<Consumer<Project>> deleteHooks = new ArrayList<>();

    public void add(HostProject project) {
        projects.put(project.getId(), project);
    }

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public Project getProjectObjByKey(String key) {
        // Matches current keys only, while the host's method also finds a project by a key it had
        // before a rename.
        return getProjectByCurrentKey(key);
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        if (key == null) {
            return null;
        }
        for (HostProject project : projects.values()) {
            if (project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    /** All projects, sorted by name. */
    @Override
    public List<Project> getProjects() {
        List<Project> list = new ArrayList<>(projects.values());
        list.sort(Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    @Override
    public List<Project> getProjectObjects() {
        return getProjects();
    }

    /** The host's own record of a project (workflow name, default issue type), or null. */
    public HostProject getHostProject(Long id) {
        return id == null ? null : projects.get(id);
    }

    /** Runs when a project is deleted, before the event is published (the area's own clean-up). */
    void onDelete(Consumer<Project> hook) {
        deleteHooks.add(hook);
    }

    /**
     * Host action: removes the project and publishes ProjectDeletedEvent.
     * Returns false when there was no such project.
     */
    public boolean deleteProject(Project project) {
        return project != null && deleteProject(project.getId());
    }

    public boolean deleteProject(Long projectId) {
        HostProject removed = projectId == null ? null : projects.remove(projectId);
        if (removed == null) {
            return false;
        }
        for (Consumer<Project> hook : deleteHooks) {
            hook.accept(removed);
        }
        EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
        if (eventPublisher != null) {
            eventPublisher.publish(new ProjectDeletedEvent(removed));
        }
        return true;
    }
}
