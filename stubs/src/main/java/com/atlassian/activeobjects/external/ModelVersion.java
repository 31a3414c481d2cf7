/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

/** A schema version number, compared numerically. */
public final class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new ModelVersion(0);
        }
        try {
            return new ModelVersion(Integer.parseInt(version.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a model version: " + version, e);
        }
    }

    public boolean isOlderThan(ModelVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && ((ModelVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(version);
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
