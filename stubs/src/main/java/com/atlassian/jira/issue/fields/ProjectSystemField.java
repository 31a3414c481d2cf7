/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.ProjectManager;

/** Holder value: the project id as a Long. */
public class ProjectSystemField extends SystemField implements ProjectField {
    public ProjectSystemField() {
        super("project", "Project");
    }

    @Override
    protected Object parseParam(String param) {
        return toLong(param);
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        return issue.getProjectId();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setProjectId(value == null ? null : toLong(value));
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        Long projectId = toLong(value);
        ProjectManager projectManager = ComponentAccessor.getComponent(ProjectManager.class);
        if (projectId == null || (projectManager != null && projectManager.getProjectObj(projectId) == null)) {
            return "You must specify a valid project.";
        }
        return null;
    }

    private static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
