/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.exception;

/** Unchecked: the plug-in throws it from methods without a throws clause. */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
