/* Host stand-in: the plug-in's texts, from its i18n file on the class path (/i18n/thescheduler.properties).
 * getText formats with java.text.MessageFormat; a missing key gives the key itself. One English bundle
 * serves every locale and user, so the BeanFactory hands out this same object. */
package host.users;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class HostI18nHelper implements I18nHelper, I18nHelper.BeanFactory {
    public static final String RESOURCE = "/i18n/thescheduler.properties";

    private final Properties texts = new Properties();
    private final Locale locale;

    public HostI18nHelper(Locale locale) {
        this.locale = locale;
        load(RESOURCE);
    }

    /** Adds the texts of another properties resource on the class path (later files win). */
    public void load(String resource) {
        try (InputStream in = HostI18nHelper.class.getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the i18n resource " + resource, e);
        }
    }

    @Override
    public String getText(String key) {
        return getText(key, new Object[0]);
    }

    @Override
    public String getText(String key, Object... parameters) {
        if (key == null) {
            return null;
        }
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        Object[] arguments = parameters == null ? new Object[0] : parameters;
        if (arguments.length == 1 && arguments[0] instanceof List) {
            arguments = ((List<?>) arguments[0]).toArray();
        }
        try {
            return new MessageFormat(text, locale).format(arguments);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Locale and user are ignored here; Jira's factory returns a helper for the given locale or
     * user.
     */
    @Override
    public I18nHelper getInstance(Locale locale) {
        return this;
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return this;
    }
}
