/* Stand-in for a type the served ORM (activeobjects 0.8.2) lacks: only what this plug-in uses. */
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException() {
        super();
    }

    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }
}
