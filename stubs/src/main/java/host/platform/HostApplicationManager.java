/* Host stand-in: the host's applications. Besides the core, an application is installed when an add-on installs it (the agile add-on: jira-software). */
package host.platform;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import io.atlassian.fugue.Option;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HostApplicationManager implements ApplicationManager {
    private final Set<ApplicationKey> installed = new CopyOnWriteArraySet<>();

    public void install(ApplicationKey key) {
        installed.add(key);
    }

    /** Public: the plug-in looks this method up by reflection. The application is known by its key. */
    @Override
    public Option<Object> getApplication(ApplicationKey key) {
        // Gives the key itself, not an Application object.
        return installed.contains(key) ? Option.some(key) : Option.none();
    }
}
