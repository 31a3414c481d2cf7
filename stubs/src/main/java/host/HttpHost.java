/*
 * Host stand-in: the HTTP side of the host. Serves the plug-in's REST resources through Jersey 1 on
 * the JDK's HTTP server, with HTTP Basic authentication against the host's users.
 */
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import host.users.Auth;
import host.users.UsersHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpHost {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final WebHost web;

    HttpHost(HostLauncher launcher, int port) throws IOException {
        // The server binds only the loopback address, so other machines cannot reach it. A host
        // server normally listens on all interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        web = new WebHost(launcher);
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(launcher.restResources());
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        HttpHandler rest = ContainerFactory.createContainer(HttpHandler.class, config);
        Descriptor descriptor = launcher.descriptor;
        server.createContext("/rest" + descriptor.restPath + "/" + descriptor.restVersion, authenticated(rest));
        DefaultResourceConfig hostApi = new DefaultResourceConfig();
        hostApi.getSingletons().add(new HostApiResource(launcher));
        server.createContext("/rest/api/2", authenticated(ContainerFactory.createContainer(HttpHandler.class, hostApi)));
        web.mount(server);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the handler as the user that the request's Basic credentials name, or without them its page session's user; else 401. */
    HttpHandler authenticated(HttpHandler handler) {
        return exchange -> {
            // Only HTTP Basic credentials or a page session are accepted. The host's other ways of
            // logging in are not offered here.
            ApplicationUser user = exchange.getRequestHeaders().containsKey("Authorization") ? basicUser(exchange) : web.sessionUser(exchange);
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"The Scheduler\"");
                byte[] body = "Authentication required".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(401, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                return;
            }
            Auth.setCurrentUser(user);
            try {
                handler.handle(exchange);
            } finally {
                Auth.setCurrentUser(null);
            }
        };
    }

    static ApplicationUser basicUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = credentials.substring(0, colon);
        return UsersHost.authenticate(name, credentials.substring(colon + 1))
                ? ComponentAccessor.getComponent(UserManager.class).getUserByName(name)
                : null;
    }
}
