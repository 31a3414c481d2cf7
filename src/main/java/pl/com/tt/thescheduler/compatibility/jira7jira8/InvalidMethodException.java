package pl.com.tt.thescheduler.compatibility.jira7jira8;

/**
 * Unchecked, so the reflective wrappers can report a missing or failing host method without
 * declaring it on every wrapper method.
 */
public class InvalidMethodException extends RuntimeException {

    /**
     * Keeps the cause so the underlying reflection failure stays in the stack trace.
     */
    public InvalidMethodException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
