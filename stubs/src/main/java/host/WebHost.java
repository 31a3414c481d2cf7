/*
 * Host stand-in: the host's web pages. Runs the webwork actions that the plug-in descriptor declares
 * under /secure/<alias>[!command].jspa (request parameters set through the action's setters, the
 * request and session handed over through webwork's ActionContext, the command run, redirects sent,
 * the result's view rendered with the host's Velocity), and shows the plug-in's web panels on the
 * host's project page (/projects/<KEY>) and issue page (/browse/<ISSUE-KEY>), each behind its
 * condition. Sessions are kept by a JSESSIONID cookie in a server-side map; login is HTTP Basic, as
 * for the REST API, and a session remembers its user.
 */
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.atlassian.velocity.VelocityManager;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import host.platform.HostVelocityManager;
import host.users.Auth;
import org.apache.velocity.tools.generic.EscapeTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import webwork.action.Action;
import webwork.action.ActionContext;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

public class WebHost {
    private static final Logger log = LoggerFactory.getLogger(WebHost.class);
    static final String SESSION_COOKIE = "JSESSIONID";
    private static final long SESSION_TIMEOUT_MS = 60 * 60 * 1000L;
    private static final String PROJECT_SIDEBAR = "jira.project.sidebar.plugins.navigation";
    private static final String ISSUE_PANELS = "atl.jira.view.issue.right.context";

    private final HostLauncher launcher;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A session: its user and its attributes (webwork's session map). */
    static final class Session {
        final String id;
        String userName;
        volatile long lastUsed = System.currentTimeMillis();
        final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());

        Session(String id) {
            this.id = id;
        }
    }

    /** What a page handler answers: a status, a body or a redirect target. */
    private static final class Reply {
        int status = 200;
        String body = "";
        String location;

        static Reply page(int status, String body) {
            Reply reply = new Reply();
            reply.status = status;
            reply.body = body;
            return reply;
        }

        static Reply redirect(String location) {
            Reply reply = new Reply();
            reply.status = 302;
            reply.location = location;
            return reply;
        }
    }

    private interface Handler {
        Reply handle(HttpExchange exchange, Map<String, String[]> parameters, HttpServletRequest request) throws Exception;
    }

    WebHost(HostLauncher launcher) {
        this.launcher = launcher;
    }

    /** Serves the pages on the given server. */
    void mount(HttpServer server) {
        server.createContext("/secure/", exchange -> serve(exchange, this::action));
        server.createContext("/projects/", exchange -> serve(exchange, this::projectPage));
        server.createContext("/browse/", exchange -> serve(exchange, this::issuePage));
        // The root path redirects straight to the plug-in's action. The host would show its own
        // dashboard or login page there.
        server.createContext("/", exchange -> serve(exchange, (e, parameters, request) -> "/".equals(e.getRequestURI().getPath())
                ? Reply.redirect("/secure/ManageScheduledIssues!default.jspa")
                : Reply.page(404, page("Not found", "<p>No such page.</p>"))));
    }

    // --- request handling: session, login, ActionContext

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        try {
            Map<String, String[]> parameters = parameters(exchange);
            String sessionId = cookie(exchange, SESSION_COOKIE);
            Session session = sessionId == null ? null : sessions.get(sessionId);
            if (session != null && System.currentTimeMillis() - session.lastUsed > SESSION_TIMEOUT_MS) {
                sessions.remove(session.id);
                session = null;
            }
            ApplicationUser user = exchange.getRequestHeaders().containsKey("Authorization") ? HttpHost.basicUser(exchange) : sessionUser(exchange);
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"The Scheduler\"");
                // There is no login form. The page answers 401 and asks the browser for Basic
                // credentials, where the host would show its login page.
                send(exchange, Reply.page(401, page("Log in", "<p>Log in with your user name and password.</p>")));
                return;
            }
            if (session == null || (session.userName != null && !session.userName.equals(user.getName()))) {
                session = newSession();
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly");
            }
            session.userName = user.getName();
            session.lastUsed = System.currentTimeMillis();
            Auth.setCurrentUser(user);
            HttpServletRequest request = request(exchange, parameters);
            ActionContext.setRequest(request);
            ActionContext.setSession(session.attributes);
            ActionContext.setParameters(parameters);
            send(exchange, handler.handle(exchange, parameters, request));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            log.error("Cannot serve {}", exchange.getRequestURI(), cause);
            send(exchange, Reply.page(500, page("Error", "<p>The page could not be shown: " + escape(String.valueOf(cause)) + "</p>")));
        } finally {
            ActionContext.clear();
            Auth.setCurrentUser(null);
            exchange.close();
        }
    }

    /** The user of the page session that the request's cookie names, or null (the REST API accepts it, as the host's does). */
    ApplicationUser sessionUser(HttpExchange exchange) {
        String sessionId = cookie(exchange, SESSION_COOKIE);
        Session session = sessionId == null ? null : sessions.get(sessionId);
        long now = System.currentTimeMillis();
        if (session == null || session.userName == null || now - session.lastUsed > SESSION_TIMEOUT_MS) {
            return null;
        }
        session.lastUsed = now;
        return ComponentAccessor.getComponent(UserManager.class).getUserByName(session.userName);
    }

    /** A new session; sessions unused for longer than SESSION_TIMEOUT_MS are dropped. */
    private Session newSession() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(old -> now - old.lastUsed > SESSION_TIMEOUT_MS);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02X", b));
        }
        Session session = new Session(id.toString());
        sessions.put(session.id, session);
        return session;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The query's parameters, then those of a form-encoded body, in order; a name may repeat. */
    private static Map<String, String[]> parameters(HttpExchange exchange) throws IOException {
        Map<String, List<String>> values = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), values);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
                && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), values);
        }
        Map<String, String[]> parameters = new LinkedHashMap<>();
        values.forEach((name, list) -> parameters.put(name, list.toArray(new String[0])));
        return parameters;
    }

    private static void decode(String encoded, Map<String, List<String>> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    /** The servlet request the plug-in reads: headers, parameters, method and path. */
    private static HttpServletRequest request(HttpExchange exchange, Map<String, String[]> parameters) {
        // Only the methods listed below have real answers. Every other method returns false, 0 or
        // null, including those for sessions, cookies, attributes and locale. A servlet
        // container's request answers all of them. The context path is always empty.
        return (HttpServletRequest) Proxy.newProxyInstance(WebHost.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader":
                            return exchange.getRequestHeaders().getFirst((String) args[0]);
                        case "getParameter": {
                            String[] values = parameters.get((String) args[0]);
                            return values == null || values.length == 0 ? null : values[0];
                        }
                        case "getParameterValues":
                            return parameters.get((String) args[0]);
                        case "getParameterMap":
                            return Collections.unmodifiableMap(parameters);
                        case "getParameterNames":
                            return Collections.enumeration(parameters.keySet());
                        case "getMethod":
                            return exchange.getRequestMethod();
                        case "getRequestURI":
                            return exchange.getRequestURI().getRawPath();
                        case "getQueryString":
                            return exchange.getRequestURI().getRawQuery();
                        case "getContextPath":
                            return "";
                        case "getRemoteUser":
                            return Auth.currentUser() == null ? null : Auth.currentUser().getName();
                        case "toString":
                            return "request " + exchange.getRequestURI();
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
    }

    // --- webwork actions

    private Reply action(HttpExchange exchange, Map<String, String[]> parameters, HttpServletRequest request) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/secure/".length());
        if (!name.endsWith(".jspa")) {
            return Reply.page(404, page("Not found", "<p>No such page.</p>"));
        }
        name = name.substring(0, name.length() - ".jspa".length());
        int bang = name.indexOf('!');
        String alias = bang < 0 ? name : name.substring(0, bang);
        String command = bang < 0 ? null : name.substring(bang + 1);
        Descriptor.ActionModule module = launcher.descriptor.actions.get(alias);
        if (module == null) {
            return Reply.page(404, page("Not found", "<p>No action " + escape(alias) + ".</p>"));
        }
        if (!hasRoles(module.rolesRequired)) {
            return Reply.page(403, page("Permission violation", "<p>You do not have permission to see this page.</p>"));
        }
        Object action = launcher.context.getAutowireCapableBeanFactory().createBean(Class.forName(module.className));
        // Only String, String[], boolean, Integer, Long, int and long setters are called. Setters
        // of any other type are skipped without an error, whereas webwork converts more types.
        setParameters(action, parameters);
        Method commandMethod = command(action.getClass(), command);
        if (commandMethod == null) {
            return Reply.page(404, page("Not found", "<p>No command " + escape(command) + " in " + escape(alias) + ".</p>"));
        }
        String result = String.valueOf(commandMethod.invoke(action));
        if (result.startsWith(JiraWebActionSupport.REDIRECT_RESULT_PREFIX)) {
            return Reply.redirect(result.substring(JiraWebActionSupport.REDIRECT_RESULT_PREFIX.length()));
        }
        String view = module.views.get(result);
        if (view == null) {
            if (Action.NONE.equals(result)) {
                return Reply.page(204, "");
            }
            return Reply.page(500, page(alias, "<p>No view for the result " + escape(result) + ".</p>"));
        }
        Map<String, Object> context = velocityContext(request);
        context.put("action", action);
        if (action instanceof I18nHelper) {
            context.put("i18n", action);
        }
        return Reply.page(200, page(alias, velocity().getBody("", view, context)));
    }

    /** The action's public command method, as webwork finds it: execute() without a command, else do + Command (e.g. doDefault). */
    private static Method command(Class<?> type, String command) {
        String methodName = command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        try {
            return type.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Sets each request parameter through the action's public setter of that name, as webwork does. */
    private static void setParameters(Object action, Map<String, String[]> parameters) {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method method : action.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    Object[] value = convert(parameter.getValue(), method.getParameterTypes()[0]);
                    if (value != null) {
                        try {
                            method.invoke(action, value);
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            log.debug("Cannot set {} on {}", name, action.getClass().getName(), e);
                        }
                        break;
                    }
                }
            }
        }
    }

    /** The values as the setter's type, in a one-element argument array; null when they do not convert. */
    private static Object[] convert(String[] values, Class<?> type) {
        String first = values.length == 0 ? "" : values[0];
        try {
            if (type == String.class) {
                return new Object[]{first};
            }
            if (type == String[].class) {
                return new Object[]{values};
            }
            if (type == boolean.class || type == Boolean.class) {
                if (first.isEmpty() || "false".equalsIgnoreCase(first)) {
                    return new Object[]{Boolean.FALSE};
                }
                return "true".equalsIgnoreCase(first) || "on".equalsIgnoreCase(first) ? new Object[]{Boolean.TRUE} : null;
            }
            if (type == Integer.class || type == Long.class) {
                if (first.isBlank()) {
                    return new Object[]{null};
                }
                Object number = type == Integer.class ? (Object) Integer.valueOf(first.trim()) : (Object) Long.valueOf(first.trim());
                return new Object[]{number};
            }
            if (type == int.class) {
                return new Object[]{Integer.parseInt(first.trim())};
            }
            if (type == long.class) {
                return new Object[]{Long.parseLong(first.trim())};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * An empty role list or "use" lets in any logged-in user without checking the use permission.
     * Any other value, "sysadmin" included, is checked as the administer permission, where the
     * host checks system administrator for "sysadmin".
     */
    private static boolean hasRoles(String rolesRequired) {
        if (rolesRequired == null || rolesRequired.isEmpty() || "use".equals(rolesRequired)) {
            return true;
        }
        GlobalPermissionManager permissions = ComponentAccessor.getComponent(GlobalPermissionManager.class);
        ApplicationUser user = Auth.currentUser();
        return permissions.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    // --- host pages with the plug-in's web panels

    /** /projects/KEY: the project, its sidebar links and, for ?selectedItem=, the web panels at that location. */
    private Reply projectPage(HttpExchange exchange, Map<String, String[]> parameters, HttpServletRequest request) {
        String key = exchange.getRequestURI().getPath().substring("/projects/".length());
        Project project = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey(key);
        ApplicationUser user = Auth.currentUser();
        if (project == null || !ComponentAccessor.getComponent(PermissionManager.class)
                .hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            return Reply.page(404, page("Not found", "<p>No project " + escape(key) + ".</p>"));
        }
        Map<String, Object> context = fragmentContext(request, project, null);
        context.put("pathEncodedProjectKey", URLEncoder.encode(project.getKey(), StandardCharsets.UTF_8));
        String selectedItem = request.getParameter("selectedItem");
        I18nHelper i18n = i18n();
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(project.getName())).append(" (").append(escape(project.getKey())).append(")</h1>\n<ul class=\"project-sidebar\">\n");
        // Sidebar items come in the order that the descriptor's panels map gives them. The host
        // sorts web items by weight instead.
        for (Descriptor.PanelModule item : launcher.descriptor.panels.values()) {
            if (PROJECT_SIDEBAR.equals(item.section) && item.link != null && shows(item, context)) {
                String link = velocity().renderString(item.link, context);
                body.append("<li><a id=\"").append(escape(item.key)).append("\" href=\"").append(escape(link)).append("\">")
                        .append(escape(i18n.getText(item.labelKey))).append("</a></li>\n");
            }
        }
        body.append("</ul>\n");
        if (selectedItem != null) {
            boolean shown = false;
            for (Descriptor.PanelModule panel : launcher.descriptor.panels.values()) {
                if (selectedItem.equals(panel.location) && shows(panel, context)) {
                    body.append(panelHtml(panel, context));
                    shown = true;
                }
            }
            if (!shown) {
                return Reply.page(404, page(project.getName(), body + "<p>This page is not available.</p>"));
            }
        }
        return Reply.page(200, page(project.getName(), body.toString()));
    }

    /** /browse/ISSUE-KEY: the issue and the web panels of the issue page whose condition holds. */
    private Reply issuePage(HttpExchange exchange, Map<String, String[]> parameters, HttpServletRequest request) {
        String key = exchange.getRequestURI().getPath().substring("/browse/".length());
        MutableIssue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(key);
        ApplicationUser user = Auth.currentUser();
        if (issue == null || !ComponentAccessor.getComponent(PermissionManager.class)
                .hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return Reply.page(404, page("Not found", "<p>No issue " + escape(key) + ".</p>"));
        }
        Map<String, Object> context = fragmentContext(request, issue.getProjectObject(), issue);
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(issue.getKey())).append(": ").append(escape(issue.getSummary())).append("</h1>\n");
        body.append("<dl class=\"issue-details\"><dt>Project</dt><dd>").append(escape(issue.getProjectObject().getName()))
                .append("</dd><dt>Type</dt><dd>").append(issue.getIssueType() == null ? "" : escape(issue.getIssueType().getName()))
                .append("</dd><dt>Status</dt><dd>").append(issue.getStatus() == null ? "" : escape(issue.getStatus().getName()))
                .append("</dd></dl>\n");
        // Only panels at this one right-hand location are shown, in map order rather than by
        // weight. The host's other issue page locations are not rendered.
        for (Descriptor.PanelModule panel : launcher.descriptor.panels.values()) {
            if (ISSUE_PANELS.equals(panel.location) && shows(panel, context)) {
                body.append(panelHtml(panel, context));
            }
        }
        return Reply.page(200, page(issue.getKey(), body.toString()));
    }

    /** What the host hands to web fragments: user, project, issue, and a helper with the request. */
    private Map<String, Object> fragmentContext(HttpServletRequest request, Project project, MutableIssue issue) {
        Map<String, Object> context = velocityContext(request);
        context.put("user", Auth.currentUser());
        context.put("project", project);
        if (issue != null) {
            context.put("issue", issue);
        }
        context.put("helper", new JiraHelper(request, project, new HashMap<>(context)));
        return context;
    }

    private boolean shows(Descriptor.PanelModule module, Map<String, Object> context) {
        if (module.condition == null || module.condition.isEmpty()) {
            return true;
        }
        // The condition is called without the init call and descriptor parameters that the host
        // passes before shouldDisplay. The instance is also shared through createModule, not built
        // per module.
        return ((Condition) launcher.createModule(loadClass(module.condition))).shouldDisplay(context);
    }

    /** A panel with a class renders itself; one with a context provider renders its view with the provider's context. */
    private String panelHtml(Descriptor.PanelModule panel, Map<String, Object> context) {
        String html;
        if (panel.className != null && !panel.className.isEmpty()) {
            html = ((WebPanel) launcher.createModule(loadClass(panel.className))).getHtml(context);
        } else {
            Map<String, Object> viewContext = new HashMap<>(context);
            if (panel.contextProvider != null && !panel.contextProvider.isEmpty()) {
                // The context provider likewise gets no init call with the descriptor's parameters
                // before getContextMap.
                AbstractJiraContextProvider provider = (AbstractJiraContextProvider) launcher.createModule(loadClass(panel.contextProvider));
                viewContext.putAll(provider.getContextMap(context));
            }
            html = velocity().getBody("", panel.view, viewContext);
        }
        return "<div class=\"web-panel\" id=\"" + escape(panel.key) + "\">\n" + html + "\n</div>\n";
    }

    // --- rendering

    /** The context every page template gets: the host's defaults, the request and the escape tool. */
    private Map<String, Object> velocityContext(HttpServletRequest request) {
        Map<String, Object> context = JiraVelocityUtils.getDefaultVelocityParams(ComponentAccessor.getComponent(JiraAuthenticationContext.class));
        context.put("req", request);
        context.put("baseurl", "");
        context.put("esc", new EscapeTool());
        // Data providers reach templates through this helper object. The host instead delivers
        // their data to the page's JavaScript.
        context.put("webResourceData", new WebResourceData());
        return context;
    }

    /** The data of the descriptor's web-resource data providers, by key, as JSON and as a map. */
    public final class WebResourceData {
        public String json(String key) throws IOException {
            String className = launcher.descriptor.dataProviders.get(key);
            if (className == null) {
                return "null";
            }
            StringWriter writer = new StringWriter();
            ((WebResourceDataProvider) launcher.createModule(loadClass(className))).get().write(writer);
            return writer.toString();
        }

        public Map<?, ?> map(String key) throws IOException {
            Map<?, ?> map = new Gson().fromJson(json(key), Map.class);
            return map == null ? Collections.emptyMap() : map;
        }
    }

    private String page(String title, String body) {
        ApplicationUser user = Auth.currentUser();
        // A bare page is built, without the host's decorator, menus or web resources.
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head>\n<body>\n"
                + "<header><a href=\"/secure/ManageScheduledIssues!default.jspa\">The Scheduler</a>"
                + (user == null ? "" : " | <span class=\"user\">" + escape(user.getDisplayName()) + "</span>") + "</header>\n"
                + "<main>\n" + body + "\n</main>\n</body></html>\n";
    }

    private static HostVelocityManager velocity() {
        return (HostVelocityManager) ComponentAccessor.getComponent(VelocityManager.class);
    }

    private static I18nHelper i18n() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper();
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
