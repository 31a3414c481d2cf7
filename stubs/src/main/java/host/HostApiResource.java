/*
 * Host stand-in: the few calls of the host's own REST API that a user of the plug-in needs, served
 * under /rest/api/2: read an issue, move it through a workflow transition, delete a project, search
 * with JQL (the plug-in's JQL functions included) and transfer a user's ownership to another user.
 */
package host;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opensymphony.workflow.loader.ActionDescriptor;
import host.issues.HostIssueLinkManager;
import host.issues.HostIssueManager;
import host.issues.Search;
import host.projects.HostProjectManager;
import host.users.Auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class HostApiResource {
    private static final Gson GSON = new Gson();
    private final HostLauncher launcher;

    HostApiResource(HostLauncher launcher) {
        this.launcher = launcher;
    }

    @GET
    @Path("issue/{key}")
    public Response getIssue(@PathParam("key") String key) {
        MutableIssue issue = issues().getIssueObject(key);
        return issue == null ? error(404, "Issue does not exist: " + key) : json(issueMap(issue));
    }

    @GET
    @Path("issue/{key}/transitions")
    public Response getTransitions(@PathParam("key") String key) {
        MutableIssue issue = issues().getIssueObject(key);
        if (issue == null) {
            return error(404, "Issue does not exist: " + key);
        }
        // Each transition carries only its id and name, while the host's API also describes the
        // status that each transition leads to.
        List<Map<String, Object>> transitions = new ArrayList<>();
        for (ActionDescriptor action : issues().getAvailableActions(issue)) {
            Map<String, Object> transition = new LinkedHashMap<>();
            transition.put("id", String.valueOf(action.getId()));
            transition.put("name", action.getName());
            transitions.add(transition);
        }
        return json(Map.of("transitions", transitions));
    }

    /** Body: {"transition": {"id": "11"}}. Publishes the issue's status change. */
    @POST
    @Path("issue/{key}/transitions")
    public Response transition(@PathParam("key") String key, String body) {
        int actionId;
        try {
            // Only transition.id is read from the body. Any fields, update or comment parts, which
            // the host's API applies during the transition, are ignored here.
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            actionId = request.getAsJsonObject("transition").get("id").getAsInt();
        } catch (RuntimeException e) {
            return error(400, "Expected {\"transition\": {\"id\": \"<id>\"}}");
        }
        try {
            issues().transition(key, actionId, Auth.currentUser());
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage());
        }
        return Response.noContent().build();
    }

    @DELETE
    @Path("project/{key}")
    public Response deleteProject(@PathParam("key") String key) {
        if (!isAdmin()) {
            return error(403, "Only administrators may delete projects.");
        }
        Project project = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey(key);
        if (project == null) {
            return error(404, "No project with key " + key);
        }
        issues().deleteIssuesOfProject(project.getId());
        ((HostProjectManager) ComponentAccessor.getComponent(ProjectManager.class)).deleteProject(project);
        return Response.noContent().build();
    }

    @GET
    @Path("search")
    public Response search(@QueryParam("jql") String jql) {
        Search search = (Search) ComponentAccessor.getComponent(SearchService.class);
        List<Map<String, Object>> found = new ArrayList<>();
        try {
            // Every match is returned in one response, with no startAt or maxResults paging. The
            // host's search pages its results, 50 per page by default.
            for (Issue issue : search.search(Auth.currentUser(), jql == null ? "" : jql)) {
                found.add(issueMap(issue));
            }
        } catch (SearchException e) {
            return error(400, e.getMessage());
        }
        return json(Map.of("total", found.size(), "issues", found));
    }

    /** Lists what the plug-in's ownership handlers hold of user "from", and moves it to user "to" unless dryRun. */
    @POST
    @Path("user/ownership")
    public Response transferOwnership(@QueryParam("from") String from, @QueryParam("to") String to,
                                      @QueryParam("dryRun") boolean dryRun) {
        if (!isAdmin()) {
            return error(403, "Only administrators may transfer ownership.");
        }
        OwnershipTransferParameter parameter = new OwnershipTransferParameter() {
            @Override
            public String getCurrentUserKey() {
                return from;
            }

            @Override
            public String getTransferToUserKey() {
                return to;
            }
        };
        List<Map<String, Object>> affected = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Object module : launcher.modules.values()) {
            if (module instanceof OwnershipTransferHandler) {
                OwnershipTransferHandler handler = (OwnershipTransferHandler) module;
                for (AffectedEntity entity : handler.getAffectedEntities(parameter)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("type", String.valueOf(entity.getType()));
                    item.put("description", ComponentAccessor.getComponent(com.atlassian.jira.util.I18nHelper.class)
                            .getText(entity.getDescriptionKey()));
                    item.put("link", String.valueOf(entity.getLink()));
                    affected.add(item);
                }
                if (!dryRun) {
                    ServiceResult result = handler.update(parameter);
                    if (!result.isValid()) {
                        errors.addAll(result.getErrorCollection().getErrorMessages());
                        errors.addAll(result.getErrorCollection().getErrors().values());
                    }
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("affectedEntities", affected);
        answer.put("errorMessages", errors);
        return errors.isEmpty() ? json(answer) : Response.status(400).entity(GSON.toJson(answer)).build();
    }

    /**
     * Fields hold plain strings where the host's REST API returns objects: the project key, issue
     * type, status, priority and resolution names, user keys, and each link as "<type name>
     * <key>". Dates are Date.toString() text rather than the host's timestamp format, and custom
     * field values are turned into strings.
     */
    private static Map<String, Object> issueMap(Issue issue) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("project", issue.getProjectObject() == null ? null : issue.getProjectObject().getKey());
        fields.put("issuetype", issue.getIssueType() == null ? null : issue.getIssueType().getName());
        fields.put("summary", issue.getSummary());
        fields.put("description", issue.getDescription());
        fields.put("status", issue.getStatus() == null ? null : issue.getStatus().getName());
        fields.put("priority", issue.getPriority() == null ? null : issue.getPriority().getName());
        fields.put("assignee", issue.getAssignee() == null ? null : issue.getAssignee().getKey());
        fields.put("reporter", issue.getReporter() == null ? null : issue.getReporter().getKey());
        fields.put("created", String.valueOf(issue.getCreated()));
        fields.put("duedate", issue.getDueDate() == null ? null : String.valueOf(issue.getDueDate()));
        fields.put("resolution", issue.getResolution() == null ? null : issue.getResolution().getName());
        fields.put("securityLevel", issue.getSecurityLevelId());
        Issue parent = issue.getParentObject();
        fields.put("parent", parent == null ? null : parent.getKey());
        List<String> subtasks = new ArrayList<>();
        for (Issue subtask : issue.getSubTaskObjects()) {
            subtasks.add(subtask.getKey());
        }
        fields.put("subtasks", subtasks);
        List<String> links = new ArrayList<>();
        HostIssueLinkManager linkManager = (HostIssueLinkManager) ComponentAccessor.getComponent(
                com.atlassian.jira.issue.link.IssueLinkManager.class);
        for (HostIssueLinkManager.Link link : linkManager.getOutwardLinks(issue.getId())) {
            Issue target = issues().getIssueObject(link.getDestinationId());
            links.add((link.getIssueLinkType() == null ? "" : link.getIssueLinkType().getName()) + " " + target.getKey());
        }
        fields.put("issuelinks", links);
        for (CustomField field : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
            Object value = issue.getCustomFieldValue(field);
            if (value != null) {
                fields.put(field.getId(), String.valueOf(value instanceof ApplicationUser ? ((ApplicationUser) value).getKey() : value));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", String.valueOf(issue.getId()));
        result.put("key", issue.getKey());
        result.put("fields", fields);
        return result;
    }

    private static HostIssueManager issues() {
        return (HostIssueManager) ComponentAccessor.getComponent(IssueManager.class);
    }

    private static boolean isAdmin() {
        ApplicationUser user = Auth.currentUser();
        return ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    private static Response json(Object body) {
        return Response.ok(GSON.toJson(body), MediaType.APPLICATION_JSON).build();
    }

    /**
     * The body holds only errorMessages, while the host's API also sends an errors object keyed by
     * field.
     */
    private static Response error(int status, String message) {
        return Response.status(status).entity(GSON.toJson(Map.of("errorMessages", List.of(String.valueOf(message)))))
                .type(MediaType.APPLICATION_JSON).build();
    }
}
