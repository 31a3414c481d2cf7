/* Host stand-in: an issue, stored or not yet created. Project, type, status and priority are kept by id and looked up when read. */
package host.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IssueImpl implements MutableIssue {
    private final HostIssueManager manager;

    private Long id;
    private String key;
    private Long projectId;
    private Project projectObject;
    private String issueTypeId;
    private IssueType issueTypeObject;
    private String summary;
    private String description;
    private Timestamp created;
    private Timestamp updated;
    private Timestamp dueDate;
    private Timestamp resolutionDate;
    private String statusId;
    private Status statusObject;
    private String priorityId;
    private Priority priorityObject;
    private Resolution resolution;
    private ApplicationUser assignee;
    private String assigneeName;
    private ApplicationUser reporter;
    private String reporterName;
    private Long securityLevelId;
    private Long parentId;
    private Issue parentObject;
    private final Map<String, Object> customFieldValues = new HashMap<>();

    public IssueImpl(HostIssueManager manager) {
        this.manager = manager;
    }

    /** A detached copy: changes to it reach the store only through IssueManager.updateIssue. */
    public IssueImpl copy() {
        IssueImpl copy = new IssueImpl(manager);
        copy.copyFrom(this);
        copy.id = id;
        copy.key = key;
        copy.created = created;
        copy.updated = updated;
        copy.resolution = resolution;
        copy.resolutionDate = resolutionDate;
        return copy;
    }

    /** Takes over the editable values of another issue (not id, key, created, updated, resolution). */
    void copyFrom(Issue other) {
        if (other instanceof IssueImpl) {
            IssueImpl o = (IssueImpl) other;
            projectId = o.projectId;
            projectObject = o.projectObject;
            issueTypeId = o.issueTypeId;
            issueTypeObject = o.issueTypeObject;
            statusId = o.statusId;
            statusObject = o.statusObject;
            priorityId = o.priorityId;
            priorityObject = o.priorityObject;
            assignee = o.assignee;
            assigneeName = o.assigneeName;
            reporter = o.reporter;
            reporterName = o.reporterName;
            parentId = o.parentId;
            parentObject = o.parentObject;
            customFieldValues.clear();
            for (Map.Entry<String, Object> entry : o.customFieldValues.entrySet()) {
                customFieldValues.put(entry.getKey(), copyValue(entry.getValue()));
            }
        } else {
            setProjectObject(other.getProjectObject());
            setIssueTypeId(other.getIssueTypeId());
            setStatus(other.getStatus());
            setPriority(other.getPriority());
            setAssignee(other.getAssignee());
            setReporter(other.getReporter());
            parentId = other.getParentId();
            parentObject = null;
        }
        summary = other.getSummary();
        description = other.getDescription();
        dueDate = other.getDueDate();
        securityLevelId = other.getSecurityLevelId();
    }

    private static Object copyValue(Object value) {
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    @Override
    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    @Override
    public Project getProjectObject() {
        if (projectObject != null && Objects.equals(projectObject.getId(), projectId)) {
            return projectObject;
        }
        return Lookups.project(projectId);
    }

    @Override
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
        this.projectObject = null;
    }

    @Override
    public void setProjectObject(Project project) {
        this.projectObject = project;
        this.projectId = project == null ? null : project.getId();
    }

    @Override
    public String getIssueTypeId() {
        return issueTypeId;
    }

    @Override
    public IssueType getIssueType() {
        if (issueTypeObject != null && Objects.equals(issueTypeObject.getId(), issueTypeId)) {
            return issueTypeObject;
        }
        return Lookups.issueType(issueTypeId);
    }

    @Override
    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
        this.issueTypeObject = null;
    }

    @Override
    public void setIssueType(IssueType issueType) {
        this.issueTypeObject = issueType;
        this.issueTypeId = issueType == null ? null : issueType.getId();
    }

    @Override
    public void setIssueTypeObject(IssueType issueType) {
        setIssueType(issueType);
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    void setCreated(Timestamp created) {
        this.created = created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    public String getStatusId() {
        return statusId;
    }

    @Override
    public Status getStatus() {
        if (statusObject != null && Objects.equals(statusObject.getId(), statusId)) {
            return statusObject;
        }
        return Lookups.status(statusId);
    }

    @Override
    public void setStatus(Status status) {
        this.statusObject = status;
        this.statusId = status == null ? null : status.getId();
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
        this.statusObject = null;
    }

    @Override
    public Priority getPriority() {
        if (priorityObject != null && Objects.equals(priorityObject.getId(), priorityId)) {
            return priorityObject;
        }
        return Lookups.priority(priorityId);
    }

    @Override
    public void setPriority(Priority priority) {
        this.priorityObject = priority;
        this.priorityId = priority == null ? null : priority.getId();
    }

    @Override
    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
        this.priorityObject = null;
    }

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    /** Set by the host's workflow (a transition into a done status), not by the plug-in. */
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
        this.resolutionDate = resolution == null ? null : new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    @Override
    public ApplicationUser getAssignee() {
        if (assignee == null && assigneeName != null) {
            assignee = Lookups.userByName(assigneeName);
        }
        return assignee;
    }

    @Override
    public void setAssignee(ApplicationUser assignee) {
        this.assignee = assignee;
        this.assigneeName = null;
    }

    /** Assignee by user name, looked up when read (seed data). */
    void setAssigneeName(String name) {
        this.assignee = null;
        this.assigneeName = name;
    }

    @Override
    public ApplicationUser getReporter() {
        if (reporter == null && reporterName != null) {
            reporter = Lookups.userByName(reporterName);
        }
        return reporter;
    }

    @Override
    public void setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
        this.reporterName = null;
    }

    void setReporterName(String name) {
        this.reporter = null;
        this.reporterName = name;
    }

    @Override
    public Long getSecurityLevelId() {
        return securityLevelId;
    }

    @Override
    public void setSecurityLevelId(Long securityLevelId) {
        this.securityLevelId = securityLevelId;
    }

    /** A sub-task is an issue with a parent. */
    @Override
    public boolean isSubTask() {
        return parentId != null;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
        if (parentObject != null && !Objects.equals(parentObject.getId(), parentId)) {
            parentObject = null;
        }
    }

    @Override
    public Issue getParentObject() {
        if (parentObject != null && Objects.equals(parentObject.getId(), parentId)) {
            return parentObject;
        }
        return parentId == null || manager == null ? null : manager.getIssueObject(parentId);
    }

    @Override
    public void setParentObject(Issue parent) {
        this.parentObject = parent;
        this.parentId = parent == null ? null : parent.getId();
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        return id == null || manager == null ? Collections.emptyList() : manager.getSubTaskObjects(id);
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        // This stub only returns values that were set through setCustomFieldValue or copied from
        // another IssueImpl, so a field never set on this object gives null, unlike Jira's issue,
        // which loads the stored value through the custom field when none was set on the object.
        return customField == null ? null : customFieldValues.get(customField.getId());
    }

    @Override
    public void setCustomFieldValue(CustomField customField, Object value) {
        if (value == null) {
            customFieldValues.remove(customField.getId());
        } else {
            customFieldValues.put(customField.getId(), value);
        }
    }

    /** Custom field id to value. */
    public Map<String, Object> getCustomFieldValues() {
        return Collections.unmodifiableMap(customFieldValues);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Issue && id != null && id.equals(((Issue) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return key != null ? key : "new issue";
    }
}
