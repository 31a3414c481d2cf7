/*
 * Checks how the sprint field customfield_10005 of a scheduled issue picks the sprint of the issue
 * it creates, with the host's agile add-on loaded as an OSGi bundle. importWithSprint stores a
 * scheduled issue whose sprint field holds a sprint id list and a sprint type, ACTIVE or FIXED.
 * sprintOfCreatedIssue fires that scheduled issue through the REST fire call and reads the sprint
 * back from the created issue. The second test also adds two active sprints to project 10001
 * through the bundle's own Spring context, and expects the validation call to reject the ACTIVE
 * choice there.
 */
package pl.com.tt.thescheduler.hostcalls;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.agile.HostSprintService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.springframework.context.ApplicationContext;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SprintFieldWrapper with the host's agile add-on (its OSGi bundle): the sprint of the issues a scheduled issue creates. */
class SprintFieldTest {

    @Test
    void theCreatedIssueGoesIntoTheProjectsActiveSprint() {
        // ACTIVE with no ids puts the issue from project 10000 into that project's one active
        // sprint, id 1.
        assertEquals("[Sprint[id=1,state=ACTIVE,name=DEMO Sprint 1]]", sprintOfCreatedIssue(10000, "ACTIVE", ""));
    }

    @Test
    void aChosenSprintIsKeptAndTheActiveChoiceNeedsASingleActiveSprint() {
        // FIXED with id 2 keeps the chosen future sprint instead of moving the issue to the active
        // one.
        assertEquals("[Sprint[id=2,state=FUTURE,name=DEMO Sprint 2]]", sprintOfCreatedIssue(10000, "FIXED", "2"));

        // OPS gets two active sprints on the agile add-on's board: which one the active choice means is unclear.
        Bundle agile = ComponentAccessor.getComponent(OsgiContainerManager.class).getBundles()[0];
        // The sprintManager bean lives in the bundle's own Spring context, reached as an
        // ApplicationContext service through the bundle's registry.
        ApplicationContext context = agile.getBundleContext().getService(agile.getBundleContext().getServiceReference(ApplicationContext.class));
        HostSprintService sprints = (HostSprintService) context.getBean("sprintManager");
        // Both sprints are ACTIVE and go to project 10001, which is what makes the ACTIVE choice
        // ambiguous.
        sprints.addSprint(new Sprint(701L, "OPS Sprint A", Sprint.State.ACTIVE), 10001L);
        sprints.addSprint(new Sprint(702L, "OPS Sprint B", Sprint.State.ACTIVE), 10001L);
        // This scheduled issue is only imported and never fired; the test checks its validation
        // alone.
        String name = importWithSprint(10001, "ACTIVE", "");
        HttpResponse<String> validation = TestHost.rest("GET", "/validations/scheduled-issue/" + Backups.job(name).getId(), "admin", null);
        assertEquals(200, validation.statusCode(), validation.body());
        JsonObject result = JsonParser.parseString(validation.body()).getAsJsonObject();
        // The validation call itself answers 200; the refusal shows in valid being false and in
        // the message checked below.
        assertEquals(false, result.get("valid").getAsBoolean(), validation.body());
        assertTrue(validation.body().contains("The project has more than one active sprint, so the issue cannot be added to the active sprint."),
                validation.body());
    }

    /** Imports a scheduled issue with the sprint field set so, fires it, and reads the sprint field of the issue it created. */
    private static String sprintOfCreatedIssue(long projectId, String sprintType, String sprintIds) {
        String name = importWithSprint(projectId, sprintType, sprintIds);
        // The fire body lists the scheduled-issue ids to run; with one id the answer array has one
        // entry, read as get(0).
        HttpResponse<String> fired = TestHost.rest("POST", "/scheduled-issue/fire", "admin",
                "{\"scheduledIssueIdsToExecute\":[" + Backups.job(name).getId() + "]}");
        assertEquals(200, fired.statusCode(), fired.body());
        JsonObject entry = JsonParser.parseString(fired.body()).getAsJsonArray().get(0).getAsJsonObject();
        // CREATE_ISSUE shows the run made an issue, whose key the entry gives.
        assertEquals("CREATE_ISSUE", entry.get("executionResult").getAsString(), fired.body());
        HttpResponse<String> issue = TestHost.call("GET", "/rest/api/2/issue/" + entry.get("issueKey").getAsString(), "admin", "admin", null);
        assertEquals(200, issue.statusCode(), issue.body());
        // The sprint field comes back as a string of sprint descriptions such as
        // "[Sprint[id=1,state=ACTIVE,name=DEMO Sprint 1]]".
        return JsonParser.parseString(issue.body()).getAsJsonObject().getAsJsonObject("fields").get("customfield_10005").getAsString();
    }

    private static String importWithSprint(long projectId, String sprintType, String sprintIds) {
        TestHost.licensed(true);
        // The sprint type and nanoTime in the name keep each import's scheduled issue apart.
        String name = "Sprint " + sprintType + " " + System.nanoTime();
        // The sprint field is listed as a field and given two params: the id list under its own id
        // and the ACTIVE or FIXED choice under the -sprintFieldType suffix; summary is set too.
        assertEquals(200, Backups.importProjects(Backups.backup(Backups.scheduledIssue(name, projectId, "admin", "",
                Backups.field("summary") + Backups.field("customfield_10005") + Backups.param("summary", "Sprint work")
                        + Backups.param("customfield_10005", sprintIds) + Backups.param("customfield_10005-sprintFieldType", sprintType))),
                projectId).statusCode());
        return name;
    }
}
