/* Host stand-in: an issue link type from the seed. */
package host.projects;

import com.atlassian.jira.issue.link.IssueLinkType;

public class HostIssueLinkType implements IssueLinkType {
    private final Long id;
    private final String name;
    private final String outward;
    private final String inward;

    public HostIssueLinkType(Long id, String name, String outward, String inward) {
        this.id = id;
        this.name = name;
        this.outward = outward;
        this.inward = inward;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Label seen from the source issue, e.g. "blocks". */
    public String getOutward() {
        return outward;
    }

    /** Label seen from the destination issue, e.g. "is blocked by". */
    public String getInward() {
        return inward;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IssueLinkType && id.equals(((IssueLinkType) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
