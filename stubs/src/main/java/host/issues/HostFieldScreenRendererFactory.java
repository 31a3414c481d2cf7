/*
 * Host stand-in: the screens. Every operation shows the field configuration's fields in its order,
 * except the security level, which is shown only when the logged-in user may set a level on
 * issues of the issue's project.
 */
package host.issues;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostFieldScreenRendererFactory implements FieldScreenRendererFactory {
    private final HostFieldLayoutManager fieldLayoutManager;

    public HostFieldScreenRendererFactory(HostFieldLayoutManager fieldLayoutManager) {
        this.fieldLayoutManager = fieldLayoutManager;
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation) {
        // The issueOperation argument is ignored, so create, edit and view share one field list,
        // unlike Jira, which picks the screen for each operation from the project's screen
        // schemes.
        FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
        boolean showSecurity = securityLevelsAvailable(issue);
        List<FieldScreenRenderLayoutItem> items = new ArrayList<>();
        for (FieldLayoutItem layoutItem : layout.getFieldLayoutItems()) {
            if (!"security".equals(layoutItem.getOrderableField().getId()) || showSecurity) {
                items.add(new RenderItem(layoutItem));
            }
        }
        return new Renderer(layout, items);
    }

    private static boolean securityLevelsAvailable(Issue issue) {
        Project project = issue == null ? null : issue.getProjectObject();
        IssueSecurityLevelManager levels = ComponentAccessor.getComponent(IssueSecurityLevelManager.class);
        return project != null && levels != null && !levels.getUsersSecurityLevels(project, Lookups.loggedInUser()).isEmpty();
    }

    static final class Renderer implements FieldScreenRenderer {
        private final FieldLayout layout;
        private final List<FieldScreenRenderLayoutItem> items;

        Renderer(FieldLayout layout, List<FieldScreenRenderLayoutItem> items) {
            this.layout = layout;
            this.items = Collections.unmodifiableList(items);
        }

        @Override
        public List<FieldScreenRenderLayoutItem> getAllScreenRenderItems() {
            return items;
        }

        @Override
        public FieldLayout getFieldLayout() {
            return layout;
        }

        @Override
        public FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField orderableField) {
            if (orderableField == null) {
                return null;
            }
            for (FieldScreenRenderLayoutItem item : items) {
                if (item.getOrderableField().getId().equals(orderableField.getId())) {
                    return item;
                }
            }
            return null;
        }
    }

    static final class RenderItem implements FieldScreenRenderLayoutItem {
        private final FieldLayoutItem layoutItem;

        RenderItem(FieldLayoutItem layoutItem) {
            this.layoutItem = layoutItem;
        }

        @Override
        public OrderableField getOrderableField() {
            return layoutItem.getOrderableField();
        }

        @Override
        public FieldLayoutItem getFieldLayoutItem() {
            return layoutItem;
        }

        @Override
        public boolean isRequired() {
            return layoutItem.isRequired();
        }

        @Override
        public String toString() {
            return layoutItem.toString();
        }
    }
}
