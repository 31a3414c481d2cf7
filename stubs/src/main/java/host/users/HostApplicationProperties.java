/* Host stand-in: the host's application properties, from the seed's "applicationProperties" over the host's defaults. */
package host.users;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostApplicationProperties implements ApplicationProperties {
    /** Key of the default locale (e.g. "en" or "en_GB"); English when unset. */
    public static final String DEFAULT_LOCALE = "jira.i18n.default.locale";

    /**
     * Only these keys have defaults here, so getDefaultBackedString gives null for any other unset
     * key in this stub, unlike Jira, which backs many more keys with its shipped defaults.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("jira.date.picker.java.format", "d/MMM/yy"),
            Map.entry("jira.date.picker.javascript.format", "%e/%b/%y"),
            Map.entry("jira.date.time.picker.java.format", "dd/MMM/yy h:mm a"),
            Map.entry("jira.date.time.picker.javascript.format", "%e/%b/%y %I:%M %p"),
            Map.entry("jira.lf.date.time", "h:mm a"),
            Map.entry("jira.lf.date.dmy", "dd/MMM/yy"),
            Map.entry("jira.lf.date.complete", "dd/MMM/yy h:mm a"),
            Map.entry("jira.option.allowsubtasks", "true"),
            Map.entry("jira.option.allowunassigned", "false"),
            Map.entry("jira.clone.prefix", "CLONE -"));

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String getString(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null ? value : DEFAULTS.get(key);
    }

    @Override
    public boolean getOption(String key) {
        return "true".equalsIgnoreCase(getDefaultBackedString(key));
    }

    @Override
    public Locale getDefaultLocale() {
        String tag = getString(DEFAULT_LOCALE);
        return tag == null || tag.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    /** Sets (or, with null, removes) a property. */
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setOption(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }
}
