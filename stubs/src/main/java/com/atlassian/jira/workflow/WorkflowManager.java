/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface WorkflowManager {
    JiraWorkflow getWorkflow(Issue issue);

    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    Collection<JiraWorkflow> getWorkflows();
}
