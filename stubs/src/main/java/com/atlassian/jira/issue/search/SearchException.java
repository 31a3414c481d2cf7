/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException() {
    }

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
