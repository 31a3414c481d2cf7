/*
 * Starts the plugin host and checks it end to end: once through the shared in-memory host over
 * HTTP with Basic authentication, and once by launching this class's main twice in separate JVMs
 * on one file database. Each child launch creates an issue and prints its id and key on standard
 * output; the parent parses that line and requires the second launch to hand out a different id
 * and key from the first.
 */
package pl.com.tt.thescheduler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import host.HostLauncher;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {

    @Test
    void startedPluginServesTheProjectsOverRestBehindBasicAuth() {
        // rest sends the user name as the password too, so this call authenticates as admin/admin.
        HttpResponse<String> projects = TestHost.rest("GET", "/project", "admin", null);
        assertEquals(200, projects.statusCode());
        assertTrue(projects.body().contains("\"key\":\"DEMO\"") && projects.body().contains("\"key\":\"OPS\""), projects.body());

        // Same path as above but with a wrong password, which must be refused with 401 instead of
        // returning the project list.
        assertEquals(401, TestHost.call("GET", "/rest/thescheduler/1.0/project", "admin", "wrong", null).statusCode());
    }

    @Test
    void aRestartOnTheSameDatabaseHandsOutNoIssueIdOrKeyAgain() throws Exception {
        // nanoTime gives each test run a fresh directory, so ids left by earlier runs cannot make
        // the comparison pass or fail; both launches share this one path.
        String database = "target/restart-" + System.nanoTime() + "/thescheduler";
        String[] first = launchAndCreateAnIssue(database);
        String[] second = launchAndCreateAnIssue(database);
        assertNotEquals(first[2], second[2]);
        assertNotEquals(first[3], second[3]);
    }

    /** A launcher of its own, in a JVM of its own (the host's services are global), on the database; the created issue's id and key. */
    private static String[] launchAndCreateAnIssue(String database) throws Exception {
        // Runs the current Java binary on the test class path with this class as the main class
        // and the database path as its only argument; stderr is discarded, so only the printed
        // issue line reaches the parent.
        Process launch = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LauncherTest.class.getName(), database)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(launch.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, launch.waitFor(), output);
        // Cuts the output at the marker and splits on whitespace, so "Created issue 10005 DEMO-6"
        // gives [Created, issue, 10005, DEMO-6]: index 2 is the id and 3 the key; output without
        // the marker makes substring throw.
        return output.substring(output.indexOf("Created issue ")).split("\\s+", 5);
    }

    /** Starts a launcher on the file database given, creates an issue in DEMO through the host and prints its id and key. */
    public static void main(String[] args) throws Exception {
        // shutdown=true is the HSQLDB option that closes the database when its last connection
        // goes, and try-with-resources closes the launcher before the JVM exits.
        try (HostLauncher launcher = new HostLauncher("jdbc:hsqldb:file:" + args[0] + ";shutdown=true")) {
            MutableIssue issue = ComponentAccessor.getComponent(IssueFactory.class).getIssue();
            issue.setProjectId(10000L);
            issue.setIssueTypeId("10000");
            issue.setSummary("After a restart");
            Issue created = ComponentAccessor.getComponent(IssueManager.class).createIssueObject(null, issue);
            System.out.println("Created issue " + created.getId() + " " + created.getKey());
        }
        // System.exit ends the child JVM even if threads are still running; the parent asserts an
        // exit code of 0.
        System.exit(0);
    }
}
