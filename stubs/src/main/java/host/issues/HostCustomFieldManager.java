/* Host stand-in: the custom fields (from the seed's customFields) and the custom field types, by type key. */
package host.issues;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import host.Seed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostCustomFieldManager implements CustomFieldManager {
    private final Map<String, HostCustomField> fields = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    private final Map<String, CustomFieldType> types = new ConcurrentHashMap<>();

    public HostCustomFieldManager() {
        types.put(UserCFType.KEY, new UserCFType());
        types.put(MultiUserCFType.KEY, new MultiUserCFType());
    }

    void loadSeed(JsonObject seed) {
        for (JsonElement element : Seed.array(seed, "customFields")) {
            JsonObject json = element.getAsJsonObject();
            addCustomField(json.get("id").getAsString(), json.get("name").getAsString(), json.get("type").getAsString());
        }
    }

    public synchronized HostCustomField addCustomField(String id, String name, String typeKey) {
        HostCustomField field = new HostCustomField(id, name, typeKey, this);
        if (fields.put(id, field) == null) {
            order.add(id);
        }
        return field;
    }

    /**
     * Sets the type object the fields of a type key report, e.g. an add-on's own class for its
     * type (the plug-in matches the sprint type by class name).
     */
    public void registerCustomFieldType(String typeKey, CustomFieldType type) {
        types.put(typeKey, type);
    }

    /** The registered type, or a plain type that only knows its key. */
    public CustomFieldType getCustomFieldType(String typeKey) {
        // A key with no registered type gets a new plain type here, kept for later calls; the host
        // gives null for such a key.
        return types.computeIfAbsent(typeKey, HostCustomFieldType::new);
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        return id == null ? null : fields.get(id.trim());
    }

    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : getCustomFieldObject("customfield_" + id);
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects() {
        List<CustomField> list = new ArrayList<>();
        for (String id : order) {
            list.add(fields.get(id));
        }
        return list;
    }
}
