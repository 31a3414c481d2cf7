/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message) {
        super(message);
    }

    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoyException(Throwable cause) {
        super(cause);
    }
}
