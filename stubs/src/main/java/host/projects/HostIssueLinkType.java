/* Host stand-in: an issue link type from the seed. */
package host.projects;

import com.atlassian.jira.issue.link.IssueLinkType;
import host.HostConstant;

public class HostIssueLinkType extends HostConstant<IssueLinkType, Long> implements IssueLinkType {
    private final String outward;
    private final String inward;

    public HostIssueLinkType(Long id, String name, String outward, String inward) {
        super(IssueLinkType.class, IssueLinkType::getId, id, name);
        this.outward = outward;
        this.inward = inward;
    }

    /** Label seen from the source issue, e.g. "blocks". */
    public String getOutward() {
        return outward;
    }

    /** Label seen from the destination issue, e.g. "is blocked by". */
    public String getInward() {
        return inward;
    }
}
