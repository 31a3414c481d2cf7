/*
 * Host stand-in: the field configuration, the same for every project and issue type: issue type,
 * summary, security level, priority, due date, assignee, reporter, description, then the custom
 * fields; summary and issue type are required.
 */
package host.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HostFieldLayoutManager implements FieldLayoutManager {
    static final List<String> SYSTEM_FIELD_ORDER = List.of("issuetype", "summary", "security", "priority", "duedate",
            "assignee", "reporter", "description");
    private static final Set<String> REQUIRED = Set.of("issuetype", "summary");

    private final HostFieldManager fieldManager;
    private final HostCustomFieldManager customFieldManager;

    public HostFieldLayoutManager(HostFieldManager fieldManager, HostCustomFieldManager customFieldManager) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        // The issue argument is not consulted here, so every project and issue type gets one
        // layout, unlike Jira, where the layout comes from the field configuration scheme of the
        // issue's project and issue type.
        List<FieldLayoutItem> items = new ArrayList<>();
        for (String id : SYSTEM_FIELD_ORDER) {
            OrderableField field = fieldManager.getOrderableField(id);
            items.add(new Item(field, REQUIRED.contains(id)));
        }
        customFieldManager.getCustomFieldObjects().forEach(field -> items.add(new Item(field, false)));
        return new Layout(items);
    }

    static final class Layout implements FieldLayout {
        private final List<FieldLayoutItem> items;

        Layout(List<FieldLayoutItem> items) {
            this.items = Collections.unmodifiableList(items);
        }

        @Override
        public List<FieldLayoutItem> getFieldLayoutItems() {
            return items;
        }

        @Override
        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
            for (FieldLayoutItem item : items) {
                if (item.getOrderableField().getId().equals(fieldId)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public FieldLayoutItem getFieldLayoutItem(OrderableField orderableField) {
            return orderableField == null ? null : getFieldLayoutItem(orderableField.getId());
        }
    }

    static final class Item implements FieldLayoutItem {
        private final OrderableField field;
        private final boolean required;

        Item(OrderableField field, boolean required) {
            this.field = field;
            this.required = required;
        }

        @Override
        public OrderableField getOrderableField() {
            return field;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public String toString() {
            return field.getId() + (required ? " (required)" : "");
        }
    }
}
