/* Host stand-in: the platform services (scheduler, events, licence, settings, plug-in accessor, renderers, web resources). */
package host.platform;

import com.google.gson.JsonObject;

import java.util.List;

public final class PlatformHost {
    private PlatformHost() {
    }

    /** Builds the area's services, one object per API type. The seed has no section for this area. */
    public static List<Object> start(JsonObject seed) {
        HostVelocityManager velocity = new HostVelocityManager();
        return List.of(
                new HostSchedulerService(),
                new HostCronExpressionValidator(),
                new HostEventPublisher(),
                new HostPluginLicenseManager(),
                new HostPluginSettingsFactory(),
                new HostPluginAccessor(),
                new HostOsgiContainerManager(),
                new HostApplicationManager(),
                velocity,
                new HostSoyTemplateRenderer(velocity),
                new HostPageBuilderService(),
                new HostWebResourceUrlProvider(),
                new HostFieldsResourceIncluder());
    }

    /** Stops the scheduler's and the event publisher's threads among the given services. */
    public static void shutdown(List<Object> services) {
        for (Object service : services) {
            if (service instanceof HostSchedulerService) {
                ((HostSchedulerService) service).shutdown();
            } else if (service instanceof HostEventPublisher) {
                ((HostEventPublisher) service).shutdown();
            }
        }
    }
}
