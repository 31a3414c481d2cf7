/* Host stand-in: plug-in settings, in memory, global and per key. */
package host.platform;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private static final String GLOBAL = "";

    /**
     * Held in memory only, so every value is lost when the host stops; the host's plug-in settings
     * persist.
     */
    private final Map<String, Map<String, Object>> namespaces = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new Settings(namespaces.computeIfAbsent(GLOBAL, k -> new ConcurrentHashMap<>()));
    }

    /** Settings kept apart under a key (e.g. a project key). */
    public PluginSettings createSettingsForKey(String key) {
        if (key == null) {
            return createGlobalSettings();
        }
        return new Settings(namespaces.computeIfAbsent("key:" + key, k -> new ConcurrentHashMap<>()));
    }

    /** Values are Strings, Lists of Strings, Maps or Properties; stored and read back as copies. */
    private static final class Settings implements PluginSettings {
        private final Map<String, Object> values;

        Settings(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String key) {
            return copy(values.get(Objects.requireNonNull(key, "key")));
        }

        @Override
        public Object put(String key, Object value) {
            Objects.requireNonNull(key, "key");
            if (value == null) {
                return remove(key);
            }
            return copy(values.put(key, copy(value)));
        }

        @Override
        public Object remove(String key) {
            return copy(values.remove(Objects.requireNonNull(key, "key")));
        }

        private static Object copy(Object value) {
            if (value == null || value instanceof String) {
                return value;
            }
            if (value instanceof Properties) {
                Properties copy = new Properties();
                copy.putAll((Properties) value);
                return copy;
            }
            if (value instanceof List) {
                return new ArrayList<>((List<?>) value);
            }
            if (value instanceof Map) {
                return new HashMap<>((Map<?, ?>) value);
            }
            throw new IllegalArgumentException("Plug-in settings store only String, List, Map or Properties values, not "
                    + value.getClass().getName());
        }
    }
}
