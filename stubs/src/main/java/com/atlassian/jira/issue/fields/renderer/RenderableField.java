/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

public interface RenderableField {
    String getId();
}
