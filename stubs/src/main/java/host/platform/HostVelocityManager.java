/* Host stand-in: the Velocity manager. Hands on to Apache Velocity 2.3 over templates on the class path. */
package host.platform;

import com.atlassian.velocity.VelocityManager;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HostVelocityManager implements VelocityManager {
    private final VelocityEngine engine;

    public HostVelocityManager() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("resource.loader.classpath.cache", "true");
        properties.setProperty("resource.default_encoding", StandardCharsets.UTF_8.name());
        // Velocity 1 behaviour, as the host's templates are written for it.
        properties.setProperty("directive.if.empty_check", "false");
        properties.setProperty("parser.space_gobbling", "bc");
        properties.setProperty("parser.allow_hyphen_in_identifiers", "true");
        properties.setProperty("velocimacro.enable_bc_mode", "true");
        properties.setProperty("velocimacro.arguments.preserve_literals", "true");
        properties.setProperty("runtime.strict_mode.enable", "false");
        properties.setProperty("runtime.log.log_invalid_references", "false");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    /** Renders templateDirectory + template (with or without a leading slash) from the class path. */
    @Override
    public String getBody(String templateDirectory, String template, Map<String, Object> contextParameters) {
        Template compiled = engine.getTemplate(templateName(templateDirectory, template), StandardCharsets.UTF_8.name());
        StringWriter writer = new StringWriter();
        compiled.merge(context(contextParameters), writer);
        return writer.toString();
    }

    /** Whether the template is on the class path. */
    public boolean templateExists(String templateDirectory, String template) {
        return engine.resourceExists(templateName(templateDirectory, template));
    }

    /** Renders a template given as text (for the launcher's own pages and for tests). */
    public String renderString(String templateText, Map<String, Object> contextParameters) {
        StringWriter writer = new StringWriter();
        engine.evaluate(context(contextParameters), writer, "inline", templateText);
        return writer.toString();
    }

    private static String templateName(String templateDirectory, String template) {
        String name = (templateDirectory == null ? "" : templateDirectory + "/") + template;
        name = name.replaceAll("/{2,}", "/");
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /** A missing or null reference renders as nothing, as in the host. */
    private static VelocityContext context(Map<String, Object> contextParameters) {
        VelocityContext context = new VelocityContext(contextParameters == null ? new HashMap<>() : new HashMap<>(contextParameters));
        EventCartridge cartridge = new EventCartridge();
        cartridge.addEventHandler((ReferenceInsertionEventHandler) (ctx, reference, value) -> value == null ? "" : value);
        cartridge.attachToContext(context);
        return context;
    }
}
