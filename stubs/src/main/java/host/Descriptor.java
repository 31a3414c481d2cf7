/* Host stand-in: reads the plug-in descriptor (atlassian-plugin.xml) as the host does when it loads the plug-in. */
package host;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

public class Descriptor {
    public static final String RESOURCE = "/atlassian-plugin.xml";

    /** A webwork action: its class and the template of each result. */
    public static class ActionModule {
        public final String className;
        public final Map<String, String> views = new LinkedHashMap<>();
        /** The global permission the action needs ("admin", "sysadmin"), or empty for any logged-in user. */
        public String rolesRequired = "";

        ActionModule(String className) {
            this.className = className;
        }
    }

    /** A web panel or web item: its key, class or context provider, view template and condition. */
    public static class PanelModule {
        public String key;
        public String location;
        public String className;
        public String contextProvider;
        public String view;
        public String condition;
        /** A web item's section and link, and the i18n key of its label. */
        public String section;
        public String link;
        public String labelKey;
    }

    public final String pluginKey;
    public final String pluginName;
    public final String version;
    public final String i18nLocation;
    public final String restPath;
    public final String restVersion;
    public final List<String> entities = new ArrayList<>();
    public final List<String> upgradeTasks = new ArrayList<>();
    public final Map<String, ActionModule> actions = new LinkedHashMap<>();
    public final Map<String, PanelModule> panels = new LinkedHashMap<>();
    public final Map<String, String> jqlFunctions = new LinkedHashMap<>();
    public final List<String> ownershipTransferHandlers = new ArrayList<>();
    public final Map<String, String> dataProviders = new LinkedHashMap<>();

    private Descriptor(Element root) {
        pluginKey = root.getAttribute("key");
        pluginName = root.getAttribute("name");
        version = text(first(root, "version"));
        String i18n = null;
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18n = resource.getAttribute("location");
            }
        }
        i18nLocation = i18n;
        // A descriptor without a rest element makes load() fail here with an
        // IllegalStateException, while the host loads plug-ins that declare no REST module.
        Element rest = first(root, "rest");
        restPath = rest.getAttribute("path");
        restVersion = rest.getAttribute("version");
        for (Element entity : all(root, "entity")) {
            entities.add(text(entity));
        }
        for (Element task : all(root, "upgradeTask")) {
            upgradeTasks.add(text(task));
        }
        for (Element action : all(root, "action")) {
            ActionModule module = new ActionModule(action.getAttribute("name"));
            module.rolesRequired = action.getAttribute("roles-required");
            for (Element view : children(action, "view")) {
                module.views.put(view.getAttribute("name"), text(view));
            }
            actions.put(action.getAttribute("alias"), module);
        }
        for (String kind : new String[]{"web-panel", "web-item"}) {
            for (Element element : children(root, kind)) {
                PanelModule panel = new PanelModule();
                panel.key = element.getAttribute("key");
                panel.location = element.getAttribute("location");
                panel.className = element.getAttribute("class");
                Element provider = first(element, "context-provider");
                panel.contextProvider = provider == null ? null : provider.getAttribute("class");
                Element view = first(element, "resource");
                panel.view = view == null ? null : view.getAttribute("location");
                Element condition = first(element, "condition");
                panel.condition = condition == null ? null : condition.getAttribute("class");
                panel.section = element.getAttribute("section");
                panel.link = text(first(element, "link"));
                Element label = first(element, "label");
                panel.labelKey = label == null ? null : label.getAttribute("key");
                panels.put(panel.key, panel);
            }
        }
        for (Element function : children(root, "jql-function")) {
            jqlFunctions.put(text(first(function, "fname")), function.getAttribute("class"));
        }
        for (Element handler : children(root, "user-ownership-transfer-handler")) {
            ownershipTransferHandlers.add(handler.getAttribute("class"));
        }
        for (Element data : all(root, "data")) {
            dataProviders.put(data.getAttribute("key"), data.getAttribute("class"));
        }
    }

    public static Descriptor load() {
        try (InputStream in = Descriptor.class.getResourceAsStream(RESOURCE)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(in);
            return new Descriptor(document.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor " + RESOURCE, e);
        }
    }

    /** The module key as other modules name it: plug-in key, colon, module key. */
    public String completeKey(String moduleKey) {
        return pluginKey + ":" + moduleKey;
    }

    private static List<Element> all(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Element element : all(parent, name)) {
            if (element.getParentNode() == parent) {
                result.add(element);
            }
        }
        return result;
    }

    private static Element first(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
