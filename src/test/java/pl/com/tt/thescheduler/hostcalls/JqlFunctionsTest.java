/*
 * Checks the plug-in's JQL functions through the host's search REST route. A one-time setup
 * imports a uniquely named scheduled issue into project 10001 and fires it, which leaves one
 * generated issue whose key the tests share. One test checks which searches include that key. The
 * other checks that bad arguments come back as a 400 carrying exactly the function's message.
 */
package pl.com.tt.thescheduler.hostcalls;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's JQL functions, as the host's search runs them under the names the descriptor gives. */
class JqlFunctionsTest {
    /**
     * Set once in the setup and read by every test, so the tests depend on that setup having run
     * first.
     */
    private static String name;
    private static String created;

    /** A scheduled issue in OPS, fired once: the issue it created. */
    @BeforeAll
    static void createAnIssueOnSchedule() {
        TestHost.licensed(true);
        // A name that is new in each run, so that Backups.job finds exactly one scheduled issue
        // and the by-name search returns only this run's issue.
        name = "JQL " + System.nanoTime();
        assertEquals(200, Backups.importProjects(Backups.backup(Backups.scheduledIssue(name, 10001, "admin", "",
                Backups.field("summary") + Backups.param("summary", "Found by JQL"))), 10001).statusCode());
        // Fires the imported scheduled issue at once instead of waiting for its weekly cron
        // trigger.
        HttpResponse<String> fired = TestHost.rest("POST", "/scheduled-issue/fire", "admin",
                "{\"scheduledIssueIdsToExecute\":[" + Backups.job(name).getId() + "]}");
        assertEquals(200, fired.statusCode(), fired.body());
        // The fire response is an array with one entry per fired scheduled issue, and only one was
        // fired here.
        created = JsonParser.parseString(fired.body()).getAsJsonArray().get(0).getAsJsonObject().get("issueKey").getAsString();
    }

    @Test
    void searchReturnsTheIssuesTheFunctionsSelect() {
        // Compared as a whole list, so the by-name function must select this one issue and nothing
        // else.
        assertEquals(List.of(created), keys(search("issue in schedulerGetGeneratedIssuesByScheduleJobName(\"" + name + "\")")));
        assertTrue(keys(search("issue in schedulerGetAllGeneratedIssues()")).contains(created));
        assertTrue(keys(search("issue in schedulerGetAllGeneratedIssues(OPS)")).contains(created));
        // Project keys and ids may be mixed, and the issue matches as long as one argument names
        // its project.
        assertTrue(keys(search("issue in schedulerGetAllGeneratedIssues(DEMO, 10001)")).contains(created));
        // Project 10000 alone leaves out the issue, which was created in 10001.
        assertFalse(keys(search("issue in schedulerGetAllGeneratedIssues(10000)")).contains(created));
    }

    @Test
    void wrongArgumentsComeBackWithTheFunctionsMessage() {
        assertError("issue in schedulerGetGeneratedIssuesByScheduleJobName()",
                "The function schedulerGetGeneratedIssuesByScheduleJobName needs at least one scheduled issue name as an argument.");
        assertError("issue in schedulerGetGeneratedIssuesByScheduleJobName(\"" + name + "\", \"No such " + name + "\")",
                "No scheduled issue named No such " + name + " exists.");
        // NOPE and 99999 are both unknown, yet the exact body compared holds only NOPE's message.
        assertError("issue in schedulerGetAllGeneratedIssues(OPS, NOPE, 99999)", "No project with the key NOPE exists.");
        assertError("issue in schedulerGetAllGeneratedIssues(99999)", "No project with the id 99999 exists.");
    }

    private static void assertError(String jql, String message) {
        HttpResponse<String> response = search(jql);
        assertEquals(400, response.statusCode(), response.body());
        // Compares the whole body, so any added error entry or field fails the test.
        assertEquals("{\"errorMessages\":[\"" + message + "\"]}", response.body());
    }

    private static HttpResponse<String> search(String jql) {
        // The JQL is URL-encoded because it holds spaces, quotes, parentheses and commas.
        return TestHost.call("GET", "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), "admin", "admin", null);
    }

    private static List<String> keys(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        List<String> keys = new ArrayList<>();
        for (JsonElement issue : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("issues")) {
            keys.add(issue.getAsJsonObject().get("key").getAsString());
        }
        return keys;
    }
}
