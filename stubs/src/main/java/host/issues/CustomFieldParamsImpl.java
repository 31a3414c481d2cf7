/* Host stand-in: a custom field's form values, by key (the null key holds the plain values). */
package host.issues;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldParamsImpl implements CustomFieldParams {
    private final CustomField customField;
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public CustomFieldParamsImpl(CustomField customField, Collection<String> plainValues) {
        this.customField = customField;
        if (plainValues != null && !plainValues.isEmpty()) {
            values.put(null, new ArrayList<>(plainValues));
        }
    }

    public void put(String key, Collection<String> keyValues) {
        values.put(key, new ArrayList<>(keyValues));
    }

    @Override
    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public Collection<String> getValuesForKey(String key) {
        List<String> keyValues = values.get(key);
        return keyValues == null ? Collections.emptyList() : Collections.unmodifiableList(keyValues);
    }

    public boolean isEmpty() {
        return values.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public String toString() {
        return customField.getId() + "=" + values;
    }
}
