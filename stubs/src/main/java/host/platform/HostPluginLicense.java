/* Host stand-in: a plug-in licence value, for tests that set one through HostPluginLicenseManager.setLicenseForTest. */
package host.platform;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Objects;

public final class HostPluginLicense implements PluginLicense {
    private final LicenseType licenseType;
    private final LicenseError error;

    /** error null means a valid licence. */
    public HostPluginLicense(LicenseType licenseType, LicenseError error) {
        this.licenseType = Objects.requireNonNull(licenseType, "licenseType");
        this.error = error;
    }

    public static HostPluginLicense valid(LicenseType licenseType) {
        return new HostPluginLicense(licenseType, null);
    }

    public static HostPluginLicense withError(LicenseType licenseType, LicenseError error) {
        return new HostPluginLicense(licenseType, Objects.requireNonNull(error, "error"));
    }

    @Override
    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String toString() {
        return "PluginLicense[" + licenseType + (error == null ? "" : ", " + error) + "]";
    }
}
