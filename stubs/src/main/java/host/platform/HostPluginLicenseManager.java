/* Host stand-in: the plug-in licence manager. The plug-in has no licence; only a test's own call sets one. */
package host.platform;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    /** For tests only: sets (or, with null, clears) the plug-in's licence. */
    public void setLicenseForTest(PluginLicense license) {
        this.license = license;
    }
}
