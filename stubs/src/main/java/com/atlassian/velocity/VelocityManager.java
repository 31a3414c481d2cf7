/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.velocity;

import java.util.Map;

public interface VelocityManager {
    /** Renders the template templateDirectory + template with the given context. */
    String getBody(String templateDirectory, String template, Map<String, Object> contextParameters);
}
