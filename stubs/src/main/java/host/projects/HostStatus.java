/* Host stand-in: a status from the seed, with its category colour. */
package host.projects;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import host.HostConstant;

public class HostStatus extends HostConstant<Status, String> implements Status {
    private final StatusCategory category;

    public HostStatus(String id, String name, String colorName) {
        super(Status.class, Status::getId, id, name);
        this.category = new Category(colorName);
    }

    @Override
    public String getNameTranslation() {
        // Gives the plain name, while Jira translates it for the current user's locale.
        return getName();
    }

    @Override
    public StatusCategory getStatusCategory() {
        return category;
    }

    public static final class Category implements StatusCategory {
        private final String colorName;

        Category(String colorName) {
            this.colorName = colorName;
        }

        @Override
        public String getColorName() {
            return colorName;
        }

        @Override
        public String toString() {
            return colorName;
        }
    }
}
