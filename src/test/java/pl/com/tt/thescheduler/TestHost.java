package pl.com.tt.thescheduler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import host.HostLauncher;
import host.HttpHost;
import host.platform.HostPluginLicense;
import host.platform.HostPluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The launcher, started once for all tests on an in-memory database, and HTTP calls to it. */
public final class TestHost {
    private static HostLauncher launcher;
    private static HttpHost http;
    /**
     * One client for every call; java.net.http clients are thread-safe and reuse connections.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost() {
    }

    /**
     * synchronized so tests running at once start only one launcher.
     */
    public static synchronized HostLauncher launcher() {
        if (launcher == null) {
            try {
                // In-memory, so data lasts only as long as this JVM and is shared by every test in
                // it; nothing is ever cleaned up.
                launcher = new HostLauncher("jdbc:hsqldb:mem:thescheduler-test");
                // Port 0, so the port actually bound is read back through http.port().
                http = launcher.serve(0);
            } catch (Exception e) {
                // Wrapped unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    public static <T> T bean(Class<T> type) {
        return launcher().context.getBean(type);
    }

    /** The HTTP port the launcher serves on. */
    public static int port() {
        // Ensures the launcher, and with it http, is set before the port is read.
        launcher();
        return http.port();
    }

    /** Sets a valid licence (true) or none (false), as only a test's own call may. */
    public static void licensed(boolean valid) {
        // The host must be running before its components are looked up.
        launcher();
        ((HostPluginLicenseManager) ComponentAccessor.getComponent(PluginLicenseManager.class))
                .setLicenseForTest(valid ? HostPluginLicense.valid(LicenseType.COMMERCIAL) : null);
    }

    /** Calls the host over HTTP as the given user (password = user name, as seeded); body is JSON or null. */
    public static HttpResponse<String> call(String method, String path, String user, String password, String body) {
        return call(method, path, user, password, body, "application/json");
    }

    /** Calls the host over HTTP with a body of the given content type (e.g. an uploaded file as multipart/form-data). */
    public static HttpResponse<String> call(String method, String path, String user, String password, String body, String contentType) {
        launcher();
        // Basic credentials are user:password in UTF-8, Base64-encoded.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + http.port() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", contentType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> rest(String method, String path, String user, String body) {
        // Prefixes the plugin's REST base, so callers pass paths such as /project.
        return call(method, "/rest/thescheduler/1.0" + path, user, user, body);
    }
}
