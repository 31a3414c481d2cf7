/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.core.util;

/** A duration string that cannot be read. */
public class InvalidDurationException extends Exception {
    public InvalidDurationException(String message) {
        super(message);
    }

    public InvalidDurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
