/*
 * Drives the create, edit and bulk edit wizards over HTTP as signed-in users, then reads the saved
 * scheduled issues back as JSON to check what each page stored. The Wizard helper opens a form and
 * returns its formId, posts each step, and turns the final redirect into a job id. Browser keeps a
 * cookie jar, so the form state on the server is tied to that browser's session. Names get a
 * random suffix so that jobs made by different tests can never be mixed up on the shared host.
 */
package pl.com.tt.thescheduler.web;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.web.Wizard.CREATE;
import static pl.com.tt.thescheduler.web.Wizard.EDIT;
import static pl.com.tt.thescheduler.web.Wizard.PANEL_ITEM;
import static pl.com.tt.thescheduler.web.Wizard.WEEKLY;

/** The create, edit and bulk edit wizards through the host's pages, as a user with a cookie jar. */
class WizardTest {
    /**
     * JUnit makes a new instance for each test by default, so each test starts with a fresh admin
     * session.
     */
    private final Browser admin = new Browser("admin");

    /**
     * The licence test turns the licence off, so it is turned back on before every test, whatever
     * order the tests run in.
     */
    @BeforeEach
    void licensed() {
        TestHost.licensed(true);
    }

    /**
     * Adds the first 8 characters of a random UUID, for example "Bulk A 1a2b3c4d", so repeated
     * names stay unique.
     */
    private static String unique(String name) {
        return name + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void createWizardFromAProjectSavesTheScheduledIssueWithItsTrigger() {
        String name = unique("Weekly report");
        String formId = Wizard.open(admin, CREATE, "projectId=10000");
        String back = Wizard.finish(admin, CREATE, formId, name, 10000L, "Report of the week", WEEKLY);

        // On finish the wizard goes back to the project's panel, and the new job's id comes last
        // in the URL.
        assertTrue(back.startsWith("/projects/DEMO?selectedItem=" + PANEL_ITEM + "&scheduledJobId="), back);
        JsonObject saved = Wizard.read(Wizard.jobId(back));
        JsonArray triggers = saved.getAsJsonArray("triggers");
        // assertAll reports every wrong field at once instead of stopping at the first.
        assertAll(() -> assertEquals(name, saved.get("name").getAsString()),
                () -> assertEquals("Report of the week", saved.get("summary").getAsString()),
                () -> assertEquals("DEMO", saved.get("projectKey").getAsString()),
                () -> assertEquals(1, triggers.size()),
                () -> assertEquals("0 0 12 ? * MON", triggers.get(0).getAsJsonObject().get("cronExpression").getAsString()));
    }

    @Test
    void createWizardFromAnIssueStartsFromTheIssuesValues() {
        // The issue gets a single user field and a multi-user field first, so the wizard has
        // custom values to copy.
        IssueManager issues = TestHost.bean(IssueManager.class);
        MutableIssue issue = issues.getIssueObject("DEMO-1");
        CustomFieldManager fields = TestHost.bean(CustomFieldManager.class);
        ApplicationUser user = TestHost.bean(UserManager.class).getUserByKey("user");
        issue.setCustomFieldValue(fields.getCustomFieldObject("customfield_10002"), user);
        issue.setCustomFieldValue(fields.getCustomFieldObject("customfield_10003"), List.of(user));
        issues.updateIssue(user, issue, EventDispatchOption.ISSUE_UPDATED, false);
        long issueId = issue.getId();
        String formId = Wizard.open(admin, CREATE, "issueId=" + issueId);
        String step1 = admin.get("/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step1!default.jspa?formId=" + formId).body();
        // The default name is built from the issue and shown HTML-escaped, so the "<" is checked
        // as "&lt;".
        assertTrue(step1.contains("value=\"Prepare the monthly report &lt;from DEMO-1 at "), step1);
        // When started from an issue, the project is a hidden field and cannot be changed.
        assertTrue(step1.contains("type=\"hidden\" id=\"project\" name=\"project\" value=\"10000\""), "project fixed by the issue: " + step1);

        // Each step answers a post with a redirect; following it loads the next step's page in the
        // same session.
        admin.get(Browser.location(Wizard.step1(admin, CREATE, formId, unique("From DEMO-1"), 10000L)));
        String step2 = admin.get(CREATE + "_Step2!default.jspa?formId=" + formId).body();
        assertTrue(step2.contains("name=\"summary\" value=\"Prepare the monthly report\""), step2);
        assertTrue(step2.contains("name=\"customfield_10002\" value=\"user\""), "the issue's reviewer: " + step2);
        admin.get(Browser.location(Wizard.step2(admin, CREATE, formId, "Prepare the monthly report")));
        // The step 3 post redirects through a page whose own location is the way back, so two
        // redirects are followed.
        String back = Browser.location(admin.get(Browser.location(Wizard.step3(admin, CREATE, formId, WEEKLY))));

        assertEquals("Prepare the monthly report", Wizard.read(Wizard.jobId(back)).get("summary").getAsString());
    }

    @Test
    void anEmptyNameStopsAtStepOneWithTheCodesMessage() {
        String formId = Wizard.open(admin, CREATE, "projectId=10000");
        // A name made only of spaces must be rejected just like an empty one.
        HttpResponse<String> answer = Wizard.step1(admin, CREATE, formId, "  ", 10000L);

        // A failed check shows the step 1 form again with status 200 and the message, with no
        // redirect.
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("Enter a name for the scheduled issue."), answer.body());
        assertTrue(answer.body().contains("action=\"/secure/pl.com.tt.thescheduler.CreateScheduledIssue_Step1.jspa\""), answer.body());
    }

    @Test
    void editWizardChangesTheScheduledIssue() {
        int id = Wizard.create(admin, unique("To edit"));
        // Opening the edit wizard redirects to step 1, and the new formId comes last in that URL;
        // 7 is the length of "formId=".
        String step1 = Browser.location(admin.get(EDIT + "!default.jspa?scheduledIssueId=" + id));
        String formId = step1.substring(step1.indexOf("formId=") + 7);
        assertTrue(admin.get(step1).body().contains("value=\"" + Wizard.read(id).get("name").getAsString() + "\""));

        String name = unique("Edited");
        String back = Wizard.finish(admin, EDIT, formId, name, 10000L, "Edited summary",
                "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 30 8 ? * TUE\",\"timeZone\":\"UTC\"}]");

        // Editing keeps the job's id and does not make a new job.
        assertEquals(id, Wizard.jobId(back));
        JsonObject saved = Wizard.read(id);
        assertAll(() -> assertEquals(name, saved.get("name").getAsString()),
                () -> assertEquals("Edited summary", saved.get("summary").getAsString()),
                () -> assertEquals("0 30 8 ? * TUE", saved.getAsJsonArray("triggers").get(0).getAsJsonObject().get("cronExpression").getAsString()));
    }

    @Test
    void bulkEditChangesTheSelectedFieldOfEveryScheduledIssue() {
        int first = Wizard.create(admin, unique("Bulk A"));
        int second = Wizard.create(admin, unique("Bulk B"));
        HttpResponse<String> page = admin.get("/secure/BulkEditSI!default.jspa?selectedForEdit=" + first + "," + second);
        assertTrue(page.body().contains("name=\"selectedfields\" value=\"summary\""), page.body());
        // Pulls the formId out of the hidden input; if there is no such input, the whole body
        // comes back unchanged.
        String formId = page.body().replaceAll("(?s).*name=\"formId\" value=\"([^\"]+)\".*", "$1");

        // Only "summary" is selected, so the reporter value sent alongside must be ignored, as the
        // last assertion checks.
        HttpResponse<String> saved = admin.post("/secure/BulkEditSI.jspa", "formId", formId, "selectedfields", "summary",
                "summary", "Changed for both", "reporter", "user", "action", "finish");

        // Finishing a bulk edit sends the browser back to the referring page.
        assertEquals("http://localhost/referer-page", Browser.location(saved));
        assertEquals("Changed for both", Wizard.read(first).get("summary").getAsString());
        assertEquals("Changed for both", Wizard.read(second).get("summary").getAsString());
        assertEquals("admin", Wizard.read(second).get("reporter").getAsString(), "the reporter was not selected");
    }

    @Test
    void theWizardsStateLivesInTheSessionUnderItsFormId() {
        String name = unique("Kept");
        String formId = Wizard.open(admin, CREATE, "projectId=10000");
        admin.get(Browser.location(Wizard.step1(admin, CREATE, formId, name, 10000L)));

        // "prev" from step 2 goes back to step 1, and the name given earlier must still be filled
        // in.
        HttpResponse<String> prev = admin.post(CREATE + "_Step2.jspa", "formId", formId, "summary", "s", "setCustomInitialStatus", "false", "action", "prev");
        assertTrue(admin.get(Browser.location(prev)).body().contains("value=\"" + name + "\""), "back at step 1 with the name kept");

        // A second Browser has its own session, so the same formId is unknown there and the form
        // shows as expired.
        String otherSession = new Browser("admin").get(CREATE + "_Step2!default.jspa?formId=" + formId).body();
        assertTrue(otherSession.contains("This form has expired"), otherSession);

        // "cancel" goes back to the referring page and removes the form from the session, so a
        // later step finds it expired.
        HttpResponse<String> cancel = admin.post(CREATE + "_Step2.jspa", "formId", formId, "setCustomInitialStatus", "false", "action", "cancel");
        assertEquals("http://localhost/referer-page", Browser.location(cancel));
        assertTrue(admin.get(CREATE + "_Step3!default.jspa?formId=" + formId).body().contains("This form has expired"), "cancel drops the form");
    }

    @Test
    void withoutAProjectOrIssueOnlyAnAdministratorMayStart() {
        Browser user = new Browser("user");
        // With no project or issue given, a non-administrator is refused at the start.
        String refused = user.get(CREATE + "!default.jspa").body();
        assertTrue(refused.contains("You do not have permission to use scheduled issues in this project."), refused);
        // An administrator is sent on to step 1 with a new formId.
        assertTrue(Browser.location(admin.get(CREATE + "!default.jspa")).contains("_Step1!default.jspa?formId="));
    }

    @Test
    void withoutALicenceTheWizardsShowTheLicenceMessage() {
        int id = Wizard.create(admin, unique("Unlicensed"));
        // The job is made while the licence is on, because every page listed next needs an
        // existing id.
        TestHost.licensed(false);
        for (String page : new String[]{CREATE + "!default.jspa?projectId=10000", EDIT + "!default.jspa?scheduledIssueId=" + id,
                "/secure/BulkEditSI!default.jspa?selectedForEdit=" + id, "/secure/BulkShareSI!default.jspa?selectedForShare=" + id,
                "/secure/ShareScheduledIssue!default.jspa?scheduledIssueId=" + id}) {
            HttpResponse<String> answer = admin.get(page);
            // Each page answers normally with the licence message instead of failing.
            assertEquals(200, answer.statusCode(), page);
            assertTrue(answer.body().contains("This feature needs a valid license of The Scheduler."), page + ": " + answer.body());
        }
        // The management page also hides the create link when there is no licence.
        assertFalse(admin.get("/secure/ManageScheduledIssues!default.jspa").body().contains("class=\"create-scheduled-issue\""));
    }
}
