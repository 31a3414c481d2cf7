/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Holder value: the issue type id. */
public class IssueTypeSystemField extends SystemField implements IssueTypeField {
    public IssueTypeSystemField() {
        super("issuetype", "Issue Type");
    }

    @Override
    protected Object valueFromIssue(Issue issue) {
        return issue.getIssueTypeId();
    }

    @Override
    protected void applyToIssue(MutableIssue issue, Object value) {
        issue.setIssueTypeId(asString(value));
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        IssueType issueType = getDefaultValue(issue);
        fieldValuesHolder.put(getId(), issueType == null ? null : issueType.getId());
    }

    @Override
    public IssueType getDefaultValue(Issue issue) {
        IssueTypeSchemeManager schemeManager = ComponentAccessor.getComponent(IssueTypeSchemeManager.class);
        Project project = issue == null ? null : issue.getProjectObject();
        return schemeManager == null || project == null ? null : schemeManager.getDefaultIssueType(project);
    }

    @Override
    protected String checkValue(Object value, Issue issue) {
        Collection<IssueType> types = typesFor(issue);
        if (types == null) {
            return null;
        }
        for (IssueType type : types) {
            if (type.getId().equals(value.toString().trim())) {
                return null;
            }
        }
        return "The issue type selected is invalid.";
    }

    @Override
    public Collection<Option> getOptionsForIssue(Issue issue, boolean isSubTask) {
        Collection<IssueType> types = typesFor(issue);
        if (types == null) {
            return Collections.emptyList();
        }
        List<Option> options = new ArrayList<>();
        for (IssueType type : types) {
            if (type.isSubTask() == isSubTask) {
                options.add(new IssueTypeOption(type));
            }
        }
        return options;
    }

    /** The issue types of the issue's project, or null when they cannot be found. */
    private static Collection<IssueType> typesFor(Issue issue) {
        IssueTypeSchemeManager schemeManager = ComponentAccessor.getComponent(IssueTypeSchemeManager.class);
        Project project = issue == null ? null : issue.getProjectObject();
        return schemeManager == null || project == null ? null : schemeManager.getIssueTypesForProject(project);
    }

    private static final class IssueTypeOption implements Option {
        private final IssueType issueType;

        IssueTypeOption(IssueType issueType) {
            this.issueType = issueType;
        }

        @Override
        public String getId() {
            return issueType.getId();
        }

        @Override
        public String getName() {
            return issueType.getNameTranslation();
        }
    }
}
