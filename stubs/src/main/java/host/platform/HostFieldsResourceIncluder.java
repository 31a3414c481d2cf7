/* Host stand-in: the field resource includer. The stand-in's pages need no extra field resources: no-op. */
package host.platform;

import com.atlassian.jira.web.action.util.FieldsResourceIncluder;

public class HostFieldsResourceIncluder implements FieldsResourceIncluder {
    /**
     * Empty, unlike the host's includer, which requires field resources.
     */
    @Override
    public void includeFieldResourcesForCurrentUser() {
    }
}
