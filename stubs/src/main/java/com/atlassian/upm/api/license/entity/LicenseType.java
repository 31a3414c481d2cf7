/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    ACADEMIC,
    COMMERCIAL,
    COMMUNITY,
    DEVELOPER,
    OPEN_SOURCE,
    PERSONAL
}
