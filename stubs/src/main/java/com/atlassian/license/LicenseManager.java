/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's registry of its own licences, by registry key. */
public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    protected LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** The licence stored under the key, or null. */
    public License getLicense(String registryKey) {
        return registryKey == null ? null : licenses.get(registryKey);
    }

    /** Stores (or, with null, removes) the licence under the key. */
    public void setLicense(String registryKey, License license) {
        if (license == null) {
            licenses.remove(registryKey);
        } else {
            licenses.put(registryKey, license);
        }
    }
}
