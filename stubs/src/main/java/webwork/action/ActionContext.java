/* Stand-in for the host's API: only the members this plug-in calls. The launcher sets the
 * request, session and parameters of the current request on the handling thread. */
package webwork.action;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ActionContext {
    private static final ThreadLocal<ActionContext> CURRENT = ThreadLocal.withInitial(ActionContext::new);

    private HttpServletRequest request;
    private Map<String, Object> session = new HashMap<>();
    private Map<String, String[]> parameters = new HashMap<>();

    private ActionContext() {
    }

    public static HttpServletRequest getRequest() {
        return CURRENT.get().request;
    }

    public static void setRequest(HttpServletRequest request) {
        CURRENT.get().request = request;
    }

    public static Map<String, Object> getSession() {
        return CURRENT.get().session;
    }

    public static void setSession(Map<String, Object> session) {
        CURRENT.get().session = session != null ? session : new HashMap<>();
    }

    public static Map<String, String[]> getParameters() {
        return CURRENT.get().parameters;
    }

    public static void setParameters(Map<String, String[]> parameters) {
        CURRENT.get().parameters = parameters != null ? parameters : new HashMap<>();
    }

    /** Forgets everything set for the current thread (the launcher calls it after each request). */
    public static void clear() {
        CURRENT.remove();
    }
}
