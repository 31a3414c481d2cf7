/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    /**
     * Renders templateName from the web-resource module completeModuleKey into appendable, with
     * data as the template's parameters and injectedData as its injected ($ij) data.
     */
    void render(Appendable appendable, String completeModuleKey, String templateName,
                Map<String, Object> data, Map<String, Object> injectedData) throws SoyException;
}
