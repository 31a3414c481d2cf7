/*
 * Host stand-in: the host's agile add-on, installed. It starts from the seed's "sprints" (each with
 * its project's key and a state FUTURE, ACTIVE or CLOSED), and joins the host as the add-on does: the
 * host's OSGi container lists its bundle, whose Spring ApplicationContext (holding the beans
 * "sprintManager" and "sprintQueryService") is exported as an OSGi service with the property
 * bundle=<symbolic name>; its sprint custom field type is the type of the host's sprint fields; and
 * the host reports its application (jira-software) as installed.
 */
package host.agile;

import com.atlassian.greenhopper.customfield.sprint.SprintCFType;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.application.ApplicationKeys;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import host.Seed;
import host.issues.HostCustomFieldManager;
import host.platform.HostApplicationManager;
import host.platform.HostOsgiContainerManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AgileHost {
    public static final String SYMBOLIC_NAME = "jira-software";
    private static final long BUNDLE_ID = 100L;

    private AgileHost() {
    }

    /** Installs the add-on into the host services given (the OSGi container, custom fields, applications). */
    public static AgileBundle start(JsonObject seed, List<Object> services) {
        Map<String, Long> projectIds = new HashMap<>();
        for (JsonElement element : Seed.array(seed, "projects")) {
            JsonObject project = element.getAsJsonObject();
            projectIds.put(project.get("key").getAsString(), project.get("id").getAsLong());
        }
        HostSprintService sprints = new HostSprintService();
        for (JsonElement element : Seed.array(seed, "sprints")) {
            JsonObject sprint = element.getAsJsonObject();
            String projectKey = sprint.get("project").getAsString();
            if (!projectIds.containsKey(projectKey)) {
                throw new IllegalStateException("Seed: sprint " + sprint + " names an unknown project " + projectKey);
            }
            sprints.addSprint(new Sprint(sprint.get("id").getAsLong(), sprint.get("name").getAsString(),
                    Sprint.State.valueOf(sprint.get("state").getAsString())), projectIds.get(projectKey));
        }

        GenericApplicationContext springContext = new GenericApplicationContext();
        springContext.getBeanFactory().registerSingleton("sprintManager", sprints);
        springContext.getBeanFactory().registerSingleton("sprintQueryService", sprints);
        springContext.refresh();

        // The bundle id is fixed here, whereas an OSGi framework gives each installed bundle its
        // own id.
        AgileBundle bundle = new AgileBundle(BUNDLE_ID, SYMBOLIC_NAME, "8.20.0");
        ((AgileBundleContext) bundle.getBundleContext()).register(ApplicationContext.class, springContext, Map.of("bundle", SYMBOLIC_NAME));

        for (Object service : services) {
            if (service instanceof HostOsgiContainerManager) {
                ((HostOsgiContainerManager) service).install(bundle);
            } else if (service instanceof HostCustomFieldManager) {
                ((HostCustomFieldManager) service).registerCustomFieldType(SprintCFType.KEY, new SprintCFType());
            } else if (service instanceof HostApplicationManager) {
                ((HostApplicationManager) service).install(ApplicationKeys.SOFTWARE);
            }
        }
        return bundle;
    }
}
