/*
 * Renders the project field of a scheduled job through its own Velocity template instead of the
 * field's create HTML. getCreateHtml builds a new issue from the issue factory and lets the
 * project field write the project held in the operation context's field values onto it. It reads
 * the resulting Project back and passes it to the template, together with the action as an i18n
 * helper and a readonly flag.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.ProjectField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;

import java.util.HashMap;
import java.util.Map;

import pl.com.tt.thescheduler.model.ScheduledJob;

import webwork.action.Action;

public class ProjectFieldWrapper extends DefaultFieldWrapper {
    private ProjectField projectField;
    private IssueFactory issueFactory;
    private VelocityManager velocityManager;

    public ProjectFieldWrapper(ProjectField projectField, IssueFactory issueFactory, VelocityManager velocityManager) {
        // Wrapper without a scheduled job.
        this(projectField, null, issueFactory, velocityManager);
    }

    public ProjectFieldWrapper(ProjectField projectField, ScheduledJob scheduledJob, IssueFactory issueFactory, VelocityManager velocityManager) {
        super(projectField);
        this.projectField = projectField;
        this.issueFactory = issueFactory;
        this.velocityManager = velocityManager;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        // Renders with an empty parameter map, so readonly resolves to false.
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue, new HashMap());
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue, Map displayParameters) {
        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();
        // The new issue serves only as a carrier for resolving the Project object from the field
        // values.
        MutableIssue mutableIssue = issueFactory.getIssue();
        projectField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);
        Project project = mutableIssue.getProjectObject();
        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("project", project);
        velocityContext.put("i18n", (I18nHelper) action);
        // The readonly value is passed on as given, for example {"readonly": true} gives true;
        // when the key is absent, false is used.
        Object readonly = displayParameters.get("readonly");
        if (readonly != null) {
            velocityContext.put("readonly", displayParameters.get("readonly"));
        } else {
            velocityContext.put("readonly", false);
        }
        String fieldHtml = velocityManager.getBody("/templates/fields/", "ProjectFieldWrapper.vm", velocityContext);
        return fieldHtml;
    }
}
