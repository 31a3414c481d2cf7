/* Host stand-in: call-time access to the services of the other areas (projects, constants, users, events, permissions). */
package host.issues;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import host.users.Auth;

import java.util.Locale;

final class Lookups {
    private Lookups() {
    }

    static Project project(Long id) {
        ProjectManager projectManager = ComponentAccessor.getComponent(ProjectManager.class);
        return id == null || projectManager == null ? null : projectManager.getProjectObj(id);
    }

    static IssueType issueType(String id) {
        if (id == null) {
            return null;
        }
        ConstantsManager constantsManager = ComponentAccessor.getComponent(ConstantsManager.class);
        IssueType type = constantsManager == null ? null : constantsManager.getIssueTypeObject(id);
        if (type == null) {
            IssueTypeManager issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);
            type = issueTypeManager == null ? null : issueTypeManager.getIssueType(id);
        }
        return type;
    }

    static Priority priority(String id) {
        if (id == null) {
            return null;
        }
        PriorityManager priorityManager = ComponentAccessor.getComponent(PriorityManager.class);
        if (priorityManager != null) {
            return priorityManager.getPriority(id);
        }
        ConstantsManager constantsManager = ComponentAccessor.getComponent(ConstantsManager.class);
        if (constantsManager != null) {
            for (Priority priority : constantsManager.getPriorities()) {
                if (id.equals(priority.getId())) {
                    return priority;
                }
            }
        }
        return null;
    }

    static Status status(String id) {
        StatusManager statusManager = ComponentAccessor.getComponent(StatusManager.class);
        return id == null || statusManager == null ? null : statusManager.getStatus(id);
    }

    static ApplicationUser userByName(String name) {
        UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
        if (name == null || userManager == null) {
            return null;
        }
        ApplicationUser user = userManager.getUserByName(name.trim());
        return user != null ? user : userManager.getUserByKey(name.trim());
    }

    static ApplicationUser loggedInUser() {
        JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        return context != null ? context.getLoggedInUser() : Auth.currentUser();
    }

    /** True when no permission manager is running (nothing to check against). */
    static boolean hasPermission(String permissionKey, Issue issue, ApplicationUser user) {
        PermissionManager permissionManager = ComponentAccessor.getComponent(PermissionManager.class);
        return permissionManager == null || permissionManager.hasPermission(new ProjectPermissionKey(permissionKey), issue, user);
    }

    static String property(String key) {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        return properties == null ? null : properties.getDefaultBackedString(key);
    }

    static Locale defaultLocale() {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        Locale locale = properties == null ? null : properties.getDefaultLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    static void publish(Object event) {
        EventPublisher publisher = ComponentAccessor.getComponent(EventPublisher.class);
        if (publisher != null) {
            publisher.publish(event);
        }
    }
}
