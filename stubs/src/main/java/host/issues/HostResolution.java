/* Host stand-in: a resolution, set on an issue by a transition into a done status. */
package host.issues;

import com.atlassian.jira.issue.resolution.Resolution;

public class HostResolution implements Resolution {
    public static final HostResolution DONE = new HostResolution("10000", "Done");

    private final String id;
    private final String name;

    public HostResolution(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Resolution && id.equals(((Resolution) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
