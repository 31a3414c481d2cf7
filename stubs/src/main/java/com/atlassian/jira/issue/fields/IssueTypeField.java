/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.option.Option;

import java.util.Collection;

public interface IssueTypeField extends OrderableField {
    /** The issue types offered for the issue's project, sub-task types only when isSubTask. */
    Collection<Option> getOptionsForIssue(Issue issue, boolean isSubTask);
}
