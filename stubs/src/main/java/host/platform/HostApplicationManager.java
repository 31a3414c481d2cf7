/* Host stand-in: the host's applications. None besides the core is installed (no agile application). */
package host.platform;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import io.atlassian.fugue.Option;

public class HostApplicationManager implements ApplicationManager {
    /** Public: the plug-in looks this method up by reflection. */
    @Override
    public Option<Object> getApplication(ApplicationKey key) {
        return Option.none();
    }
}
