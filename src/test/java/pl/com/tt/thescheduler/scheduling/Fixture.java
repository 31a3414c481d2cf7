/*
 * Sends JSON requests to the plug-in's REST API on the test host and parses the answers with Gson.
 * Each request uses Basic auth with a password equal to the user name, and request bodies are
 * built as plain strings. ok and errors check the status (200 or 400) before parsing. create turns
 * the licence on and posts a scheduled issue to DEMO. Its helpers params, cron and runOnce build
 * the JSON fragments that create takes.
 */
package pl.com.tt.thescheduler.scheduling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import pl.com.tt.thescheduler.TestHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Scheduled issues made over REST as the page scripts send them, and their answers read as JSON. */
final class Fixture {
    /**
     * These are project and issue type ids used by the tests. create writes the issue type id into
     * the JSON without quotes, so it is sent as a number.
     */
    static final long DEMO = 10000L;
    static final long OPS = 10001L;
    static final String TASK = "10000";
    static final String BUG = "10001";
    static final String SUBTASK = "10002";
    /**
     * The counter is shared by every caller in the JVM. unique joins it with the last five digits
     * of nanoTime, for example "Skip 3-42817", so names differ between tests and between runs.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private Fixture() {
    }

    static String unique(String name) {
        return name + " " + COUNT.incrementAndGet() + "-" + System.nanoTime() % 100000;
    }

    static HttpResponse<String> rest(String method, String path, String body) {
        return rest(method, path, "admin", body);
    }

    /** As the page scripts call it: Basic auth, a JSON body and jQuery's Accept header for JSON answers. */
    static HttpResponse<String> rest(String method, String path, String user, String body) {
        // Every path is resolved under /rest/thescheduler/1.0 on the host's port. The credentials
        // are user:user in Base64, for example admin:admin.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.port() + "/rest/thescheduler/1.0" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/javascript, */*; q=0.01")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Checked exceptions from send are wrapped in IllegalStateException, so callers need no
        // throws clause.
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer's JSON, after checking its status. */
    static JsonElement ok(HttpResponse<String> response) {
        // The response body is used as the assertion message, so a failed status shows the
        // server's answer.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }

    static JsonObject get(String path) {
        return ok(rest("GET", path, null)).getAsJsonObject();
    }

    static JsonArray getList(String path) {
        return ok(rest("GET", path, null)).getAsJsonArray();
    }

    static JsonArray entries(String path) {
        return get(path).getAsJsonArray("entries");
    }

    /** The error map of a 400 answer. */
    static JsonObject errors(HttpResponse<String> response) {
        assertEquals(400, response.statusCode(), response.body());
        // Returns the errors member of the body; on any status other than 400 the assertion fails
        // first.
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("errors");
    }

    /** ["summary","x","reporter","admin"] -> [{"paramName":"summary","paramValue":"x"}, ...] */
    static String params(String... nameValues) {
        // Pairs are read two at a time. For example, ("summary","x") gives
        // [{"paramName":"summary","paramValue":"x"}]. An odd count fails at nameValues[i + 1].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < nameValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"paramName\":\"").append(nameValues[i])
                    .append("\",\"paramValue\":\"").append(nameValues[i + 1]).append("\"}");
        }
        return json.append("]").toString();
    }

    static String cron(String expression) {
        return "{\"triggerType\":\"CRON\",\"cronExpression\":\"" + expression + "\"}";
    }

    /**
     * Unlike the trigger used in ExecutionTest, this one carries no timeZone member.
     */
    static String runOnce(long epochMillis) {
        return "{\"triggerType\":\"RUN_ONCE\",\"executionDate\":" + epochMillis + "}";
    }

    /** Creates a scheduled issue in DEMO as admin (licence set); extra is more JSON members, e.g. "\"increasePriority\":true". */
    static int create(String name, String issueTypeId, String extra, String params, String... triggers) {
        // The licence is turned on before each creation, whatever an earlier test left it at.
        TestHost.licensed(true);
        // For example, create("X", TASK, "", params(...), cron(...)) gives
        // {"name":"X","projectId":10000,"issueTypeId":10000,"params":[...],"triggers":[{...}]}.
        // With no triggers, the array is sent empty.
        String body = "{\"name\":\"" + name + "\",\"projectId\":" + DEMO + ",\"issueTypeId\":" + issueTypeId
                + (extra.isEmpty() ? "" : "," + extra) + ",\"params\":" + params
                + ",\"triggers\":[" + String.join(",", triggers) + "]}";
        // The created scheduled issue's id is read from the 200 answer.
        return ok(rest("POST", "/scheduled-issue", body)).getAsJsonObject().get("id").getAsInt();
    }

    /** A valid task in DEMO with the given summary, reported by admin. */
    static int createTask(String name, String summary, String... triggers) {
        return create(name, TASK, "", params("summary", summary, "reporter", "admin"), triggers);
    }
}
