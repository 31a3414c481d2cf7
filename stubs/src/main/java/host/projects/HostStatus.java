/* Host stand-in: a status from the seed, with its category colour. */
package host.projects;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

public class HostStatus implements Status {
    private final String id;
    private final String name;
    private final StatusCategory category;

    public HostStatus(String id, String name, String colorName) {
        this.id = id;
        this.name = name;
        this.category = new Category(colorName);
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
    public String getNameTranslation() {
        return name;
    }

    @Override
    public StatusCategory getStatusCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && id.equals(((Status) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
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
