/*
 * Declares the Jira Software checks the scheduler relies on: whether the application is installed,
 * whether a custom field is the sprint field, which field of a scheduled issue is the sprint
 * field, and whether a project has multiple sprints for a user.
 */
package pl.com.tt.thescheduler.external.software;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Optional;

import pl.com.tt.thescheduler.model.AbstractIssue;

public interface JiraSoftwareService {

    boolean isJiraSoftwareInstalled();

    boolean isSprintCustomField(CustomField customField);

    Optional<CustomField> getSprintFieldFromScheduledIssue(AbstractIssue scheduledIssue);

    boolean isMultipleSprintsForProject(Project project, ApplicationUser user);
}
