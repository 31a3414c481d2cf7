/*
 * Unchecked exception thrown when a Jira Software service, bundle or reflective call cannot be
 * obtained or used.
 */
package pl.com.tt.thescheduler.external;

public class InvalidJiraServiceException extends RuntimeException {

    public InvalidJiraServiceException(final String message) {
        super(message);
    }

    public InvalidJiraServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
