/* Host stand-in: the plug-in accessor. Knows the one installed plug-in and serves resources from the class path. */
package host.platform;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

public class HostPluginAccessor implements PluginAccessor {
    public static final String PLUGIN_KEY = "pl.com.tt.jira.plugin.theschedulerpro";
    private static final String DESCRIPTOR = "/atlassian-plugin.xml";
    private static final String DEFAULT_VERSION = "1.0.0";
    private static final String DEFAULT_NAME = "The Scheduler";
    private static final Logger log = LoggerFactory.getLogger(HostPluginAccessor.class);

    private final HostPlugin plugin;

    public HostPluginAccessor() {
        String name = DEFAULT_NAME;
        String version = DEFAULT_VERSION;
        try (InputStream in = HostPluginAccessor.class.getResourceAsStream(DESCRIPTOR)) {
            if (in != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                if (!root.getAttribute("name").isBlank()) {
                    name = root.getAttribute("name");
                }
                NodeList infos = root.getElementsByTagName("plugin-info");
                if (infos.getLength() > 0) {
                    NodeList versions = ((Element) infos.item(0)).getElementsByTagName("version");
                    String text = versions.getLength() == 0 ? "" : versions.item(0).getTextContent().trim();
                    if (!text.isEmpty() && !text.contains("${")) {
                        version = text;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Cannot read the plug-in descriptor {}; version {} assumed", DESCRIPTOR, DEFAULT_VERSION, e);
        }
        PluginInformation information = new PluginInformation();
        information.setVersion(version);
        plugin = new HostPlugin(PLUGIN_KEY, name, information);
    }

    @Override
    public Plugin getPlugin(String key) {
        // Only PLUGIN_KEY is known here; the host's accessor answers for every installed plug-in.
        return PLUGIN_KEY.equals(key) ? plugin : null;
    }

    /** The plug-in is enabled for as long as the host runs. */
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }

    public boolean isPluginEnabled(String key) {
        return getPlugin(key) != null;
    }

    @Override
    public InputStream getDynamicResourceAsStream(String resourcePath) {
        if (resourcePath == null) {
            return null;
        }
        String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        // Reads from this class loader only, not from each plug-in as the host's accessor does.
        return HostPluginAccessor.class.getClassLoader().getResourceAsStream(path);
    }

    /** The installed plug-in. */
    public static final class HostPlugin implements Plugin {
        private final String key;
        private final String name;
        private final PluginInformation information;

        HostPlugin(String key, String name, PluginInformation information) {
            this.key = key;
            this.name = name;
            this.information = information;
        }

        @Override
        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return information;
        }

        @Override
        public String toString() {
            return key + " " + information.getVersion();
        }
    }
}
