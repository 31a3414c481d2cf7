/* Host stand-in: the orderable fields: one object of each system field class, and the custom fields. */
package host.issues;

import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.PrioritySystemField;
import com.atlassian.jira.issue.fields.ProjectField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.SecurityLevelSystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostFieldManager implements FieldManager {
    private final HostCustomFieldManager customFieldManager;
    private final ProjectSystemField projectField = new ProjectSystemField();
    private final IssueTypeSystemField issueTypeField = new IssueTypeSystemField();
    private final Map<String, OrderableField> systemFields = new LinkedHashMap<>();

    public HostFieldManager(HostCustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
        for (OrderableField field : new OrderableField[]{projectField, issueTypeField, new SummarySystemField(),
                new SecurityLevelSystemField(), new PrioritySystemField(), new DueDateSystemField(), new AssigneeSystemField(),
                new ReporterSystemField(), new DescriptionSystemField()}) {
            systemFields.put(field.getId(), field);
        }
    }

    @Override
    public Field getField(String id) {
        // Only orderable fields are found, so ids such as "status" or "created" give null in this
        // stub, whereas Jira's getField also returns its non-orderable system fields.
        return getOrderableField(id);
    }

    @Override
    public OrderableField getOrderableField(String id) {
        if (id == null) {
            return null;
        }
        OrderableField field = systemFields.get(id);
        return field != null ? field : customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public IssueTypeField getIssueTypeField() {
        return issueTypeField;
    }

    @Override
    public ProjectField getProjectField() {
        return projectField;
    }

    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    public CustomField getCustomField(String id) {
        return customFieldManager.getCustomFieldObject(id);
    }

    /** The system fields (project, issue type, summary, security, priority, due date, assignee, reporter, description). */
    public List<OrderableField> getSystemFields() {
        return new ArrayList<>(systemFields.values());
    }
}
