/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/** Base of a web-panel context provider; the host calls getContextMap(context). */
public abstract class AbstractJiraContextProvider {

    public void init(Map<String, String> params) {
    }

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);

    /**
     * Takes "user" and "helper" from the context; a missing user is the logged-in one, a missing
     * helper is built from the context itself.
     */
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        ApplicationUser user = (ApplicationUser) context.get("user");
        if (user == null) {
            JiraAuthenticationContext authenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
            if (authenticationContext != null) {
                user = authenticationContext.getLoggedInUser();
            }
        }
        JiraHelper helper = (JiraHelper) context.get("helper");
        if (helper == null) {
            helper = new JiraHelper(null, (Project) context.get("project"), context);
        }
        return getContextMap(user, helper);
    }
}
