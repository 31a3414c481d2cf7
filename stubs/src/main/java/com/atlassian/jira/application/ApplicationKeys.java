/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {
    public static final ApplicationKey SOFTWARE = new Key("jira-software");

    private ApplicationKeys() {
    }

    private static final class Key implements ApplicationKey {
        private final String value;

        Key(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ApplicationKey && value.equals(other.toString());
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
