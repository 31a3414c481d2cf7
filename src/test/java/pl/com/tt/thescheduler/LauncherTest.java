package pl.com.tt.thescheduler;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {

    @Test
    void startedPluginServesTheProjectsOverRestBehindBasicAuth() {
        HttpResponse<String> projects = TestHost.rest("GET", "/project", "admin", null);
        assertEquals(200, projects.statusCode());
        assertTrue(projects.body().contains("\"key\":\"DEMO\"") && projects.body().contains("\"key\":\"OPS\""), projects.body());

        assertEquals(401, TestHost.call("GET", "/rest/thescheduler/1.0/project", "admin", "wrong", null).statusCode());
    }
}
