/* Host stand-in: a resolution, set on an issue by a transition into a done status. */
package host.issues;

import com.atlassian.jira.issue.resolution.Resolution;
import host.HostConstant;

public class HostResolution extends HostConstant<Resolution, String> implements Resolution {
    public static final HostResolution DONE = new HostResolution("10000", "Done");

    public HostResolution(String id, String name) {
        super(Resolution.class, Resolution::getId, id, name);
    }

    /** Just the name, unlike the other constants. */
    @Override
    public String toString() {
        return getName();
    }
}
