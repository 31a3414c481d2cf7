/* Host stand-in: a plain stand-in for the Soy (Closure Templates) renderer, not the Soy library. It knows only the
   two templates the plug-in names and renders each through a Velocity template of the same name under templates/soy/;
   a template that is not there yet renders as nothing. */
package host.platform;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import org.apache.velocity.tools.generic.EscapeTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HostSoyTemplateRenderer implements SoyTemplateRenderer {
    private static final String MODULE_KEY = "pl.com.tt.jira.plugin.theschedulerpro:soy-resources";
    private static final Map<String, String> TEMPLATES = Map.of(
            "TheScheduler.Templates.ScheduledIssueTable.scheduledIssueTable", "scheduledIssueTable.vm",
            "TheScheduler.Templates.TriggerTable.triggerTable", "triggerTable.vm");
    private static final String DIRECTORY = "templates/soy/";

    private final HostVelocityManager velocity;

    public HostSoyTemplateRenderer(HostVelocityManager velocity) {
        this.velocity = velocity;
    }

    /** The data are the template's context; the injected data are under "ij". */
    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName,
                       Map<String, Object> data, Map<String, Object> injectedData) throws SoyException {
        String velocityTemplate = TEMPLATES.get(templateName);
        if (!MODULE_KEY.equals(completeModuleKey) || velocityTemplate == null) {
            throw new SoyException("No template " + templateName + " in module " + completeModuleKey);
        }
        // A known name whose Velocity file is missing renders as nothing here, where the Soy
        // renderer throws SoyException.
        if (!velocity.templateExists(DIRECTORY, velocityTemplate)) {
            return;
        }
        Map<String, Object> context = new HashMap<>(data == null ? Map.of() : data);
        context.put("ij", injectedData == null ? Map.of() : injectedData);
        // Soy escapes what it prints; the Velocity stand-ins do it with the escape tool.
        context.put("esc", new EscapeTool());
        try {
            appendable.append(velocity.getBody(DIRECTORY, velocityTemplate, context));
        } catch (IOException | RuntimeException e) {
            throw new SoyException("Cannot render " + templateName, e);
        }
    }
}
