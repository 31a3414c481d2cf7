/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** What the host hands to web fragments: the request, the selected project and the context params. */
public class JiraHelper {
    private final HttpServletRequest request;
    private final Project project;
    private final Map<String, Object> contextParams;

    public JiraHelper() {
        this(null, null, null);
    }

    public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> contextParams) {
        this.request = request;
        this.project = project;
        this.contextParams = contextParams == null ? new HashMap<>() : new HashMap<>(contextParams);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Project getProject() {
        return project;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
