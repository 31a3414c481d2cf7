/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    /** What makes the licence invalid, or none when it is valid. */
    Option<LicenseError> getError();

    LicenseType getLicenseType();
}
