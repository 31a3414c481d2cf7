/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException() {
        super();
    }

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginParseException(Throwable cause) {
        super(cause);
    }
}
