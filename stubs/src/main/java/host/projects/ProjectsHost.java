/* Host stand-in: entry of the projects area (projects, issue constants, workflows, link types, security levels). */
package host.projects;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import host.Seed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProjectsHost {
    private static final long DEFAULT_PROJECT_AVATAR_ID = 10011L;

    private ProjectsHost() {
    }

    public static List<Object> start(JsonObject seed) {
        Map<String, IssueType> issueTypes = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "issueTypes")) {
            JsonObject o = e.getAsJsonObject();
            String id = Seed.string(o, "id", null);
            issueTypes.put(id, new HostIssueType(id, Seed.string(o, "name", id), o.has("subtask") && o.get("subtask").getAsBoolean()));
        }
        Map<String, Status> statuses = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "statuses")) {
            JsonObject o = e.getAsJsonObject();
            String id = Seed.string(o, "id", null);
            statuses.put(id, new HostStatus(id, Seed.string(o, "name", id), Seed.string(o, "category", "blue-gray")));
        }
        Map<String, Priority> priorities = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "priorities")) {
            JsonObject o = e.getAsJsonObject();
            String id = Seed.string(o, "id", null);
            long sequence = o.has("sequence") ? o.get("sequence").getAsLong() : priorities.size() + 1;
            priorities.put(id, new HostPriority(id, Seed.string(o, "name", id), sequence));
        }
        Map<Long, IssueLinkType> linkTypes = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "issueLinkTypes")) {
            JsonObject o = e.getAsJsonObject();
            Long id = o.get("id").getAsLong();
            linkTypes.put(id, new HostIssueLinkType(id, Seed.string(o, "name", ""), Seed.string(o, "outward", ""), Seed.string(o, "inward", "")));
        }
        Map<Long, IssueSecurityLevel> levels = new LinkedHashMap<>();
        Map<String, List<IssueSecurityLevel>> levelsByProjectKey = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "securityLevels")) {
            JsonObject o = e.getAsJsonObject();
            Long id = o.get("id").getAsLong();
            IssueSecurityLevel level = new HostSecurityLevel(id, Seed.string(o, "name", ""), Seed.string(o, "description", ""));
            levels.put(id, level);
            for (JsonElement key : Seed.array(o, "projects")) {
                levelsByProjectKey.computeIfAbsent(key.getAsString(), k -> new ArrayList<>()).add(level);
            }
        }
        Map<String, HostWorkflow> workflows = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(seed, "workflows")) {
            HostWorkflow workflow = workflow(e.getAsJsonObject(), statuses);
            workflows.put(workflow.getName(), workflow);
        }

        HostProjectManager projectManager = new HostProjectManager();
        for (JsonElement e : Seed.array(seed, "projects")) {
            JsonObject o = e.getAsJsonObject();
            List<IssueType> projectTypes = new ArrayList<>();
            for (JsonElement typeId : Seed.array(o, "issueTypes")) {
                IssueType type = issueTypes.get(typeId.getAsString());
                if (type == null) {
                    throw new IllegalStateException("Seed: project " + o + " names an unknown issue type " + typeId);
                }
                projectTypes.add(type);
            }
            String workflowName = Seed.string(o, "workflow", null);
            if (workflowName != null && !workflows.containsKey(workflowName)) {
                throw new IllegalStateException("Seed: project " + o + " names an unknown workflow " + workflowName);
            }
            projectManager.add(new HostProject(o.get("id").getAsLong(), Seed.string(o, "key", null), Seed.string(o, "name", null),
                    Seed.string(o, "lead", null), projectTypes, issueTypes.get(Seed.string(o, "defaultIssueType", "")),
                    workflowName, o.has("avatarId") ? o.get("avatarId").getAsLong() : DEFAULT_PROJECT_AVATAR_ID,
                    Seed.string(o, "category", null)));
        }

        HostIssueTypeManager issueTypeManager = new HostIssueTypeManager(Collections.unmodifiableMap(issueTypes));
        HostStatusManager statusManager = new HostStatusManager(Collections.unmodifiableMap(statuses));
        HostPriorityManager priorityManager = new HostPriorityManager(Collections.unmodifiableMap(priorities),
                seed.has("defaultPriority") ? seed.get("defaultPriority").getAsString() : null);
        HostProjectPropertyService propertyService = new HostProjectPropertyService(projectManager);
        projectManager.onDelete(project -> propertyService.deleteAll(project.getId()));

        List<Object> services = new ArrayList<>();
        services.add(projectManager);
        services.add(new HostProjectService(projectManager));
        services.add(propertyService);
        services.add(issueTypeManager);
        services.add(statusManager);
        services.add(priorityManager);
        services.add(new HostConstantsManager(issueTypeManager, statusManager, priorityManager));
        services.add(new HostSubTaskManager(issueTypeManager));
        services.add(new HostIssueTypeSchemeManager(projectManager));
        services.add(new HostIssueSecurityLevelManager(Collections.unmodifiableMap(levels), levelsByProjectKey));
        services.add(new HostIssueLinkTypeManager(Collections.unmodifiableMap(linkTypes)));
        services.add(new HostWorkflowManager(Collections.unmodifiableMap(workflows), projectManager));
        return services;
    }

    private static HostWorkflow workflow(JsonObject o, Map<String, Status> statuses) {
        String name = Seed.string(o, "name", null);
        WorkflowDescriptor descriptor = new WorkflowDescriptor();
        Map<Integer, Status> statusByStep = new LinkedHashMap<>();
        for (JsonElement e : Seed.array(o, "steps")) {
            JsonObject s = e.getAsJsonObject();
            StepDescriptor step = new StepDescriptor(s.get("id").getAsInt(), Seed.string(s, "name", ""));
            for (JsonElement a : Seed.array(s, "actions")) {
                step.getActions().add(action(a.getAsJsonObject()));
            }
            Status status = statuses.get(Seed.string(s, "status", ""));
            if (status == null) {
                throw new IllegalStateException("Seed: workflow " + name + " step " + step.getId() + " names an unknown status");
            }
            statusByStep.put(step.getId(), status);
            descriptor.getSteps().add(step);
        }
        if (o.has("initialAction")) {
            descriptor.getInitialActions().add(action(o.getAsJsonObject("initialAction")));
        }
        for (JsonElement a : Seed.array(o, "globalActions")) {
            descriptor.getGlobalActions().add(action(a.getAsJsonObject()));
        }
        for (ActionDescriptor action : allActions(descriptor)) {
            if (descriptor.getStep(action.getUnconditionalResult().getStep()) == null) {
                throw new IllegalStateException("Seed: workflow " + name + " action " + action + " leads to an unknown step");
            }
        }
        return new HostWorkflow(name, descriptor, Collections.unmodifiableMap(statusByStep));
    }

    private static ActionDescriptor action(JsonObject a) {
        return new ActionDescriptor(a.get("id").getAsInt(), Seed.string(a, "name", ""), new ResultDescriptor(a.get("toStep").getAsInt()));
    }

    private static List<ActionDescriptor> allActions(WorkflowDescriptor descriptor) {
        List<ActionDescriptor> actions = new ArrayList<>(descriptor.getInitialActions());
        actions.addAll(descriptor.getGlobalActions());
        descriptor.getSteps().forEach(step -> actions.addAll(step.getActions()));
        return actions;
    }
}
