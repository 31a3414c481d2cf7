package pl.com.tt.thescheduler.web;

import pl.com.tt.thescheduler.TestHost;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;

/** A user at the host's pages: HTTP Basic login, a cookie jar for the session, redirects not followed. */
final class Browser {
    /**
     * The cookie jar carries the session from one request to the next. Redirects are not followed,
     * so a test can read each 302 and its Location.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private String authorization;

    Browser(String user) {
        login(user);
    }

    /** Sends the user's Basic credentials from now on (password = user name); null sends none, only the cookie. */
    void login(String user) {
        // The header is "Basic " followed by Base64 of "user:user" in UTF-8.
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }

    HttpResponse<String> get(String path) {
        return send(request(path).GET());
    }

    /** Posts the name/value pairs form-encoded; a name may repeat. */
    HttpResponse<String> post(String path, String... namesAndValues) {
        StringJoiner form = new StringJoiner("&");
        // Names and values come in pairs, so an odd count throws on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.add(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /** The redirect target of a 302 answer. */
    static String location(HttpResponse<String> response) {
        if (response.statusCode() != 302) {
            throw new AssertionError("Expected a redirect, got " + response.statusCode() + ": " + response.body());
        }
        return response.headers().firstValue("Location").orElseThrow();
    }

    private HttpRequest.Builder request(String path) {
        // Every request carries the same Referer. Saves that return to the referring page redirect
        // to this address.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.port() + path))
                .header("Referer", "http://localhost/referer-page");
        return authorization == null ? request : request.header("Authorization", authorization);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Checked failures are rethrown unchecked so that tests need no throws clauses.
            throw new IllegalStateException(e);
        }
    }
}
