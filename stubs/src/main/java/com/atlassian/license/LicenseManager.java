/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.license;

/** The host's registry of its own licences, by registry key. The stand-in host holds none. */
public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    protected LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** The licence stored under the key: none in the stand-in host. */
    public License getLicense(String registryKey) {
        return null;
    }
}
