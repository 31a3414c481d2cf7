/* Host stand-in: the issue link types, from the seed's issueLinkTypes. */
package host.projects;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class HostIssueLinkTypeManager implements IssueLinkTypeManager {
    private final Map<Long, IssueLinkType> linkTypes;

    public HostIssueLinkTypeManager(Map<Long, IssueLinkType> linkTypes) {
        this.linkTypes = linkTypes;
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypes() {
        return new ArrayList<>(linkTypes.values());
    }

    @Override
    public IssueLinkType getIssueLinkType(Long id) {
        return id == null ? null : linkTypes.get(id);
    }
}
