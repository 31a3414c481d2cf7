/*
 * Host stand-in: the issue store. Issues are kept in memory; every read hands out a detached copy,
 * and changes reach the store through updateIssue or the host's transition method, which publish
 * IssueChangedEvent with the changed fields.
 */
package host.issues;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import host.Seed;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class HostIssueManager implements IssueManager {
    private static final long FIRST_ID = 10000L;
    private static final String ID_COUNTER = "id";

    private final Map<Long, IssueImpl> issues = new ConcurrentHashMap<>();
    private final Map<String, Long> idsByKey = new ConcurrentHashMap<>();
    /** Project key -> highest issue number used. */
    private final Map<String, Long> lastNumbers = new ConcurrentHashMap<>();
    private long lastId = FIRST_ID - 1;
    /** Where the last id and issue numbers are kept between launches on one database; null keeps them in memory only. */
    private Path counters;

    /** Loads the seed's "issues" (project by key, through the seed's "projects"). */
    synchronized void loadSeed(JsonObject seed) {
        Map<String, Long> projectIds = new HashMap<>();
        for (JsonElement element : Seed.array(seed, "projects")) {
            JsonObject project = element.getAsJsonObject();
            projectIds.put(project.get("key").getAsString(), project.get("id").getAsLong());
        }
        for (JsonElement element : Seed.array(seed, "issues")) {
            JsonObject json = element.getAsJsonObject();
            IssueImpl issue = new IssueImpl(this);
            String key = json.get("key").getAsString();
            String projectKey = Seed.string(json, "project", key.substring(0, key.lastIndexOf('-')));
            issue.setId(++lastId);
            issue.setKey(key);
            issue.setProjectId(projectIds.get(projectKey));
            issue.setIssueTypeId(Seed.string(json, "type", null));
            issue.setSummary(Seed.string(json, "summary", null));
            issue.setDescription(Seed.string(json, "description", null));
            issue.setStatusId(Seed.string(json, "status", null));
            issue.setPriorityId(Seed.string(json, "priority", null));
            issue.setReporterName(Seed.string(json, "reporter", null));
            issue.setAssigneeName(Seed.string(json, "assignee", null));
            String dueDate = Seed.string(json, "dueDate", null);
            if (dueDate != null) {
                issue.setDueDate(Timestamp.valueOf(LocalDate.parse(dueDate).atStartOfDay()));
            }
            String resolution = Seed.string(json, "resolution", null);
            if (resolution != null) {
                issue.setResolution(new HostResolution(HostResolution.DONE.getId(), resolution));
            }
            String parentKey = Seed.string(json, "parent", null);
            if (parentKey != null) {
                issue.setParentId(idsByKey.get(parentKey));
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            issue.setCreated(now);
            issue.setUpdated(now);
            store(issue);
        }
    }

    /** Goes on from the last id and issue numbers that earlier launches kept in the file, and keeps them there. */
    synchronized void keepCounters(Path file) {
        counters = file;
        if (file == null || !Files.exists(file)) {
            return;
        }
        Properties kept = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            kept.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : kept.stringPropertyNames()) {
            long value = Long.parseLong(kept.getProperty(name));
            if (name.equals(ID_COUNTER)) {
                lastId = Math.max(lastId, value);
            } else {
                lastNumbers.merge(name, value, Math::max);
            }
        }
    }

    private void saveCounters() {
        if (counters == null) {
            return;
        }
        Properties kept = new Properties();
        kept.setProperty(ID_COUNTER, String.valueOf(lastId));
        lastNumbers.forEach((projectKey, number) -> kept.setProperty(projectKey, String.valueOf(number)));
        try (Writer writer = Files.newBufferedWriter(counters)) {
            kept.store(writer, "The host's last issue id and each project's last issue number");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void store(IssueImpl issue) {
        issues.put(issue.getId(), issue);
        idsByKey.put(issue.getKey(), issue.getId());
        String projectKey = issue.getKey().substring(0, issue.getKey().lastIndexOf('-'));
        long number = Long.parseLong(issue.getKey().substring(issue.getKey().lastIndexOf('-') + 1));
        lastNumbers.merge(projectKey, number, Math::max);
    }

    @Override
    public synchronized MutableIssue getIssueObject(Long id) {
        IssueImpl issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        if (key == null) {
            return null;
        }
        Long id = idsByKey.get(key.trim());
        if (id == null) {
            id = idsByKey.get(key.trim().toUpperCase());
        }
        return getIssueObject(id);
    }

    /** Every stored issue (copies), in creation order. */
    public synchronized List<MutableIssue> getAllIssues() {
        return issues.values().stream()
                .sorted(Comparator.comparing(IssueImpl::getId))
                .map(IssueImpl::copy)
                .collect(Collectors.toList());
    }

    @Override
    public long getIssueCount() {
        return issues.size();
    }

    @Override
    public long getIssueCountForProject(Long projectId) {
        return issues.values().stream().filter(issue -> Objects.equals(issue.getProjectId(), projectId)).count();
    }

    @Override
    public Set<Long> getIdsOfMissingIssues(Set<Long> ids) {
        Set<Long> missing = new LinkedHashSet<>();
        for (Long id : ids) {
            if (id != null && !issues.containsKey(id)) {
                missing.add(id);
            }
        }
        return missing;
    }

    /** The sub-tasks of an issue (copies), oldest first. */
    public synchronized List<Issue> getSubTaskObjects(Long parentId) {
        return issues.values().stream()
                .filter(issue -> Objects.equals(issue.getParentId(), parentId))
                .sorted(Comparator.comparing(IssueImpl::getId))
                .map(IssueImpl::copy)
                .collect(Collectors.toList());
    }

    /**
     * Stores the issue with the next id and key PROJECT-n, the creation time and the status the
     * initial action of the project's workflow leads to. The argument itself is not changed.
     */
    @Override
    public Issue createIssueObject(ApplicationUser user, MutableIssue issue) throws CreateException {
        if (issue == null) {
            throw new CreateException("No issue to create.");
        }
        Project project = issue.getProjectObject();
        if (project == null) {
            throw new CreateException("Cannot create an issue without a valid project (id " + issue.getProjectId() + ").");
        }
        if (issue.getIssueTypeId() == null || Lookups.issueType(issue.getIssueTypeId()) == null) {
            throw new CreateException("Cannot create an issue without a valid issue type (id " + issue.getIssueTypeId() + ").");
        }
        if (issue.getParentId() != null && !issues.containsKey(issue.getParentId())) {
            throw new CreateException("The parent issue " + issue.getParentId() + " does not exist.");
        }
        Status initialStatus = initialStatus(project.getId(), issue.getIssueTypeId());
        IssueImpl stored = new IssueImpl(this);
        stored.copyFrom(issue);
        if (initialStatus != null) {
            stored.setStatus(initialStatus);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        stored.setCreated(now);
        stored.setUpdated(now);
        synchronized (this) {
            stored.setId(++lastId);
            stored.setKey(project.getKey() + "-" + lastNumbers.merge(project.getKey(), 1L, Long::sum));
            store(stored);
            saveCounters();
        }
        return stored.copy();
    }

    /** The status the first initial action of the workflow leads to; null when there is no workflow. */
    private static Status initialStatus(Long projectId, String issueTypeId) {
        WorkflowManager workflowManager = ComponentAccessor.getComponent(WorkflowManager.class);
        JiraWorkflow workflow = workflowManager == null ? null : workflowManager.getWorkflow(projectId, issueTypeId);
        if (workflow == null) {
            return null;
        }
        for (ActionDescriptor action : workflow.getAllActions()) {
            if (workflow.isInitialAction(action)) {
                return workflow.getLinkedStatus(workflow.getDescriptor().getStep(action.getUnconditionalResult().getStep()));
            }
        }
        return null;
    }

    /** Writes the issue's values to the store and publishes IssueChangedEvent when something changed. */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        if (issue == null || issue.getId() == null) {
            throw new IllegalArgumentException("Only a stored issue can be updated.");
        }
        IssueImpl before;
        IssueImpl result;
        synchronized (this) {
            IssueImpl stored = issues.get(issue.getId());
            if (stored == null) {
                throw new IllegalArgumentException("The issue " + issue.getId() + " does not exist.");
            }
            before = stored.copy();
            stored.copyFrom(issue);
            stored.setUpdated(new Timestamp(System.currentTimeMillis()));
            result = stored.copy();
        }
        List<ChangeItemBean> changes = changes(before, result);
        // Any non-null option publishes the event, including EventDispatchOption.DO_NOT_DISPATCH,
        // which in Jira suppresses it; sendMail is ignored and no mail is sent.
        if (!changes.isEmpty() && eventDispatchOption != null) {
            Lookups.publish(new IssueChangedEvent(result, changes));
        }
        return result;
    }

    /** The workflow actions the issue can take from its current status (step actions, then global ones). */
    public List<ActionDescriptor> getAvailableActions(Issue issue) {
        WorkflowManager workflowManager = ComponentAccessor.getComponent(WorkflowManager.class);
        JiraWorkflow workflow = workflowManager == null || issue == null ? null : workflowManager.getWorkflow(issue);
        List<ActionDescriptor> actions = new ArrayList<>();
        if (workflow == null) {
            return actions;
        }
        Status status = issue.getStatus();
        StepDescriptor step = status == null ? null : workflow.getLinkedStep(status);
        if (step != null) {
            actions.addAll(step.getActions());
        }
        actions.addAll(workflow.getDescriptor().getGlobalActions());
        return actions;
    }

    /** Why the action cannot be taken on the issue now, or null when it can. */
    public String transitionError(Issue issue, int actionId) {
        if (issue == null || issue.getId() == null || !issues.containsKey(issue.getId())) {
            return "The issue no longer exists.";
        }
        Issue current = issues.get(issue.getId());
        // Only whether the action is available from the current step counts: the workflow
        // conditions and validators that Jira evaluates before a transition are not run, and the
        // user argument is never used.
        for (ActionDescriptor action : getAvailableActions(current)) {
            if (action.getId() == actionId) {
                return null;
            }
        }
        Status status = current.getStatus();
        return "The workflow action " + actionId + " is not valid for issue " + current.getKey()
                + " in status " + (status == null ? "(none)" : status.getName()) + ".";
    }

    /**
     * The host's transition: moves the issue along its project's workflow by the action, sets or
     * clears the resolution (set when the new status is a done one, green), stores it and
     * publishes IssueChangedEvent with a "status" change item (from/to status ids and names).
     * The given issue object gets the new status too. Throws IllegalArgumentException when the
     * action is not available from the issue's status.
     */
    public MutableIssue transition(MutableIssue issue, int actionId, ApplicationUser user) {
        IssueImpl result;
        List<ChangeItemBean> changes = new ArrayList<>();
        synchronized (this) {
            String error = transitionError(issue, actionId);
            if (error != null) {
                throw new IllegalArgumentException(error);
            }
            IssueImpl stored = issues.get(issue.getId());
            JiraWorkflow workflow = ComponentAccessor.getComponent(WorkflowManager.class).getWorkflow(stored);
            ActionDescriptor action = getAvailableActions(stored).stream()
                    .filter(candidate -> candidate.getId() == actionId).findFirst().orElseThrow();
            StepDescriptor target = workflow.getDescriptor().getStep(action.getUnconditionalResult().getStep());
            Status to = workflow.getLinkedStatus(target);
            if (to == null) {
                throw new IllegalArgumentException("The workflow action " + actionId + " leads to no status.");
            }
            Status from = stored.getStatus();
            stored.setStatus(to);
            changes.add(new ChangeItemBean("status", from == null ? null : from.getId(), from == null ? null : from.getName(),
                    to.getId(), to.getName()));
            // Jira does not derive the resolution from the status category; this stub sets Done
            // when the target status is in the green category and clears the resolution when it is
            // not.
            boolean done = to.getStatusCategory() != null && "green".equals(to.getStatusCategory().getColorName());
            if (done && stored.getResolution() == null) {
                stored.setResolution(HostResolution.DONE);
                changes.add(new ChangeItemBean("resolution", null, null, HostResolution.DONE.getId(), HostResolution.DONE.getName()));
            } else if (!done && stored.getResolution() != null) {
                changes.add(new ChangeItemBean("resolution", stored.getResolution().getId(), stored.getResolution().getName(), null, null));
                stored.setResolution(null);
            }
            stored.setUpdated(new Timestamp(System.currentTimeMillis()));
            result = stored.copy();
        }
        issue.setStatus(result.getStatus());
        if (issue instanceof IssueImpl) {
            ((IssueImpl) issue).setResolution(result.getResolution());
        }
        Lookups.publish(new IssueChangedEvent(result, changes));
        return result;
    }

    /** Transition by issue key, for the host's own pages and tests. */
    public MutableIssue transition(String issueKey, int actionId, ApplicationUser user) {
        MutableIssue issue = getIssueObject(issueKey);
        if (issue == null) {
            throw new IllegalArgumentException("No issue " + issueKey);
        }
        return transition(issue, actionId, user);
    }

    /** Deletes the issue and its sub-tasks; true when it existed. */
    public synchronized boolean deleteIssue(Long id) {
        IssueImpl removed = id == null ? null : issues.remove(id);
        if (removed == null) {
            return false;
        }
        idsByKey.remove(removed.getKey());
        for (Issue subTask : getSubTaskObjects(id)) {
            deleteIssue(subTask.getId());
        }
        return true;
    }

    /** Deletes every issue of the project (as the host does when the project is deleted); the number deleted. */
    public synchronized int deleteIssuesOfProject(Long projectId) {
        List<Long> ids = issues.values().stream()
                .filter(issue -> Objects.equals(issue.getProjectId(), projectId))
                .map(IssueImpl::getId)
                .collect(Collectors.toList());
        int before = issues.size();
        ids.forEach(this::deleteIssue);
        return before - issues.size();
    }

    private static List<ChangeItemBean> changes(IssueImpl before, IssueImpl after) {
        List<ChangeItemBean> changes = new ArrayList<>();
        IssueType typeBefore = before.getIssueType();
        IssueType typeAfter = after.getIssueType();
        change(changes, "issuetype", before.getIssueTypeId(), typeBefore == null ? null : typeBefore.getName(),
                after.getIssueTypeId(), typeAfter == null ? null : typeAfter.getName());
        change(changes, "summary", null, before.getSummary(), null, after.getSummary());
        change(changes, "description", null, before.getDescription(), null, after.getDescription());
        Status statusBefore = before.getStatus();
        Status statusAfter = after.getStatus();
        change(changes, "status", before.getStatusId(), statusBefore == null ? null : statusBefore.getName(),
                after.getStatusId(), statusAfter == null ? null : statusAfter.getName());
        Priority priorityBefore = before.getPriority();
        Priority priorityAfter = after.getPriority();
        change(changes, "priority", priorityBefore == null ? null : priorityBefore.getId(), priorityBefore == null ? null : priorityBefore.getName(),
                priorityAfter == null ? null : priorityAfter.getId(), priorityAfter == null ? null : priorityAfter.getName());
        userChange(changes, "assignee", before.getAssignee(), after.getAssignee());
        userChange(changes, "reporter", before.getReporter(), after.getReporter());
        change(changes, "duedate", text(before.getDueDate()), text(before.getDueDate()), text(after.getDueDate()), text(after.getDueDate()));
        change(changes, "security", text(before.getSecurityLevelId()), null, text(after.getSecurityLevelId()), null);
        change(changes, "parent", text(before.getParentId()), null, text(after.getParentId()), null);
        Set<String> fieldIds = new LinkedHashSet<>(before.getCustomFieldValues().keySet());
        fieldIds.addAll(after.getCustomFieldValues().keySet());
        CustomFieldManager customFieldManager = ComponentAccessor.getComponent(CustomFieldManager.class);
        for (String fieldId : fieldIds) {
            Object from = before.getCustomFieldValues().get(fieldId);
            Object to = after.getCustomFieldValues().get(fieldId);
            CustomField field = customFieldManager == null ? null : customFieldManager.getCustomFieldObject(fieldId);
            change(changes, field == null ? fieldId : field.getName(), null, text(from), null, text(to));
        }
        return changes;
    }

    private static void change(List<ChangeItemBean> changes, String field, String from, String fromString, String to, String toString) {
        if (!Objects.equals(from, to) || !Objects.equals(fromString, toString)) {
            changes.add(new ChangeItemBean(field, from, fromString, to, toString));
        }
    }

    private static void userChange(List<ChangeItemBean> changes, String field, ApplicationUser from, ApplicationUser to) {
        change(changes, field, from == null ? null : from.getKey(), from == null ? null : from.getDisplayName(),
                to == null ? null : to.getKey(), to == null ? null : to.getDisplayName());
    }

    private static String text(Object value) {
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getName();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(HostIssueManager::text).collect(Collectors.joining(", "));
        }
        return value == null ? null : value.toString();
    }
}
