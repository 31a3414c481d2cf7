/*
 * Drives the plug-in's pages as an administrator and as a plain user through Browser, which uses
 * Basic login plus a session cookie. The tests check status codes, redirects and fragments of the
 * returned HTML. Saved sharing and access settings are read back through the host's service beans
 * rather than through the pages, so each check sees what was stored. Every test starts licensed,
 * with the access manager's state saved beforehand and written back afterwards, because several
 * tests change it or the licence. Scheduled issues come from the Wizard helper with random name
 * suffixes, so tests do not see each other's data.
 */
package pl.com.tt.thescheduler.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.AccessGroup;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessRole;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.SharedGroup;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.SharedUser;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.UrlService;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.com.tt.thescheduler.web.Wizard.CREATE;
import static pl.com.tt.thescheduler.web.Wizard.PANEL_ITEM;

/** The plug-in's pages, sharing, the access manager, and its panels on the host's project and issue pages. */
class PagesTest {
    /**
     * The licence warning that unlicensed pages and forms show.
     */
    private static final String LICENCE_MESSAGE = "This feature needs a valid license of The Scheduler.";
    /**
     * Each test instance gets its own admin Browser, and so its own cookie jar and session.
     */
    private final Browser admin = new Browser("admin");
    private AccessManagerModel savedAccess;

    /**
     * Some tests switch the licence off, so every test starts licensed; the access manager's model
     * is kept here so it can be restored.
     */
    @BeforeEach
    void licensedAndAccessSaved() {
        TestHost.licensed(true);
        savedAccess = access().getAccessManager();
    }

    /**
     * Puts the access manager back as it was, because several tests overwrite it.
     */
    @AfterEach
    void accessRestored() {
        access().update(savedAccess);
    }

    private static AccessManagerService access() {
        return TestHost.bean(AccessManagerService.class);
    }

    /**
     * Reads the stored share straight from the service, without HTTP, so the assertions see what
     * was saved.
     */
    private static ScheduledJobShare share(int id) {
        return TestHost.bean(ScheduledJobService.class).read(id).getShare();
    }

    /**
     * Appends the first eight characters of a random UUID, which keeps names distinct across tests
     * and runs.
     */
    private static String unique(String name) {
        return name + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void everyPageOpensForAnAdministrator() {
        int id = Wizard.create(admin, unique("Shown"));
        // Each page maps to one fragment that proves it rendered its own content; for example, the
        // scheduled issue page must point its script at that issue's REST address.
        Map<String, String> pages = Map.ofEntries(Map.entry("ManageScheduledIssues!default.jspa", "<h1>Manage scheduled issues</h1>"),
                Map.entry("ManageScheduledJob!default.jspa?scheduledJobId=" + id, "data-rest=\"/rest/thescheduler/1.0/scheduled-issue/" + id + "\""),
                Map.entry("TheSchedulerGlobalConfig!default.jspa", "<h1>The Scheduler settings</h1>"),
                Map.entry("TheSchedulerProjectConfig!default.jspa?projectKey=DEMO", "/rest/thescheduler/1.0/project/10000/properties"),
                Map.entry("GlobalCalendars!default.jspa", "Date format: d/MMM/yy"),
                Map.entry("ProjectCalendars!default.jspa?projectKey=DEMO", "/rest/thescheduler/1.0/calendar?projectId=10000"),
                Map.entry("TheSchedulerStatistics!default.jspa", "/rest/thescheduler/1.0/statistics"),
                Map.entry("FailedExecutionsHistory!default.jspa", "/rest/thescheduler/1.0/scheduled-issue/failed-executions"),
                Map.entry("WhatsNew!default.jspa", "href=\"" + TestHost.bean(UrlService.class).getWorkflowTriggerDocumentationLink() + "\""),
                Map.entry("ExportScheduledIssues!default.jspa", "<h1>Export scheduled issues</h1>"),
                Map.entry("ImportScheduledIssues!default.jspa", "<h1>Import scheduled issues</h1>"));
        // Every page must answer 200 and contain its fragment, and each failure message starts
        // with the page name.
        pages.forEach((page, shown) -> {
            HttpResponse<String> answer = admin.get("/secure/" + page);
            assertEquals(200, answer.statusCode(), page);
            assertTrue(answer.body().contains(shown), page + ": " + answer.body());
        });
        // While licensed, the manage page offers the create button, which must be missing in the
        // unlicensed case.
        assertTrue(admin.get("/secure/ManageScheduledIssues!default.jspa").body().contains("class=\"create-scheduled-issue\""));
    }

    @Test
    void exportAndImportPagesHoldTheirFormsAndTheAddressesTheyCall() {
        // The fragments cover the forms, the error box, and the REST addresses and request bodies
        // that the pages' scripts use, so a renamed endpoint fails here.
        Map<String, List<String>> parts = Map.of(
                "ExportScheduledIssues", List.of("<form class=\"export-form\">", "<button type=\"submit\">Export</button>", "class=\"aui-message error rest-error\"",
                        "'/rest/thescheduler/1.0/project/containing-si'", "'/rest/thescheduler/1.0/project/default-name-export-file'",
                        "'/rest/thescheduler/1.0/project/export-projects'", "JSON.stringify({exportAll: false, projectIdsList: chosenProjects(list)})"),
                "ImportScheduledIssues", List.of("<input type=\"file\" id=\"importFile\"", "<button type=\"submit\">Import</button>", "class=\"aui-message error rest-error\"",
                        "'Content-Type': 'multipart/form-data'", "'/rest/thescheduler/1.0/project/projects-from-import-file'",
                        "'/rest/thescheduler/1.0/project/import-projects-from-file?'", "<dd data-result=\"duplicatedScheduledIssue\"></dd>"));
        parts.forEach((page, shown) -> {
            String body = admin.get("/secure/" + page + "!default.jspa").body();
            shown.forEach(part -> assertTrue(body.contains(part), page + " lacks " + part + ": " + body));
        });
    }

    @Test
    void pagesCheckTheirPermissionsAndTheLicence() {
        // The plain user is refused with 403 by every admin-only page in this list.
        Browser user = new Browser("user");
        for (String page : new String[]{"TheSchedulerGlobalConfig", "GlobalCalendars", "TheSchedulerStatistics", "ExportScheduledIssues",
                "ImportScheduledIssues", "AccessManager"}) {
            assertEquals(403, user.get("/secure/" + page + "!default.jspa").statusCode(), page);
        }
        // Project pages behave differently: the user gets a permission message inside the page,
        // and an admin without projectKey gets a missing-key message, rather than a status code.
        for (String page : new String[]{"TheSchedulerProjectConfig", "ProjectCalendars"}) {
            assertTrue(user.get("/secure/" + page + "!default.jspa?projectKey=DEMO").body().contains("You do not have permission to see this page."), page);
            assertTrue(admin.get("/secure/" + page + "!default.jspa").body().contains("No project key was given."), page);
        }
        // An unknown scheduled issue id is reported within the page.
        assertTrue(admin.get("/secure/ManageScheduledJob!default.jspa?scheduledJobId=99999").body().contains("The scheduled issue does not exist."));

        // Without a licence, the manage page shows the licence message and drops the create
        // button, and saving the access manager answers with the message.
        TestHost.licensed(false);
        String unlicensed = admin.get("/secure/ManageScheduledIssues!default.jspa").body();
        assertTrue(unlicensed.contains(LICENCE_MESSAGE) && !unlicensed.contains("class=\"create-scheduled-issue\""), unlicensed);
        HttpResponse<String> save = admin.post("/secure/AccessManager!preprocessSubmit.jspa", "lead", "lead");
        assertTrue(save.body().contains(LICENCE_MESSAGE), save.body());
    }

    @Test
    void sharingSavesWhatItIsGiven() {
        int id = Wizard.create(admin, unique("Shared"));
        assertTrue(admin.get("/secure/ShareScheduledIssue!default.jspa?scheduledIssueId=" + id).body().contains("name=\"scheduledIssueId\" value=\"" + id + "\""));

        // The form fields are posted as the share page sends them; lead is not sent, and it is
        // expected to be stored as false.
        HttpResponse<String> saved = admin.post("/secure/ShareScheduledIssue!preprocessSubmit.jspa", "scheduledIssueId", String.valueOf(id),
                "everyone", "everyone", "roles", "10001", "multiGroups", "jira-software-users", "multiUserPicker", "user", "action", "save");

        // A successful save redirects to the Referer that Browser sends with every request.
        assertEquals("http://localhost/referer-page", Browser.location(saved));
        ScheduledJobShare share = share(id);
        // assertAll reports every mismatched part of the share at once.
        assertAll(() -> assertTrue(share.isEveryone()), () -> assertFalse(share.isLead()),
                () -> assertEquals(List.of(10001L), share.getRoles().stream().map(SharedRole::getRoleId).collect(Collectors.toList())),
                () -> assertEquals(List.of("jira-software-users"), share.getGroups().stream().map(SharedGroup::getGroupName).collect(Collectors.toList())),
                () -> assertEquals(List.of("user"), share.getUsers().stream().map(SharedUser::getUserKey).collect(Collectors.toList())));
    }

    @Test
    void bulkSharingSavesWhatItIsGivenForEveryScheduledIssue() {
        int first = Wizard.create(admin, unique("Bulk shared A"));
        int second = Wizard.create(admin, unique("Bulk shared B"));
        // The page takes its selection from selectedForShare and shows its size, here (2).
        assertTrue(admin.get("/secure/BulkShareSI!default.jspa?selectedForShare=" + first + "," + second).body().contains("(2)"));

        // The POST names no scheduled issue, yet both issues chosen by the previous GET in this
        // session are expected to change.
        HttpResponse<String> saved = admin.post("/secure/BulkShareSI.jspa", "overrideShare", "true", "lead", "lead", "roles", "10000",
                "multiUserPicker", "admin", "action", "save");

        assertEquals("http://localhost/referer-page", Browser.location(saved));
        // Each selected issue gets lead, role 10000 and user admin, and everyone stays false.
        for (int id : new int[]{first, second}) {
            ScheduledJobShare share = share(id);
            assertAll(() -> assertTrue(share.isLead()), () -> assertFalse(share.isEveryone()),
                    () -> assertEquals(List.of(10000L), share.getRoles().stream().map(SharedRole::getRoleId).collect(Collectors.toList())),
                    () -> assertEquals(List.of("admin"), share.getUsers().stream().map(SharedUser::getUserKey).collect(Collectors.toList())));
        }
    }

    @Test
    void theAccessManagerSavesWhatItIsGiven() {
        // The roles name repeats to send two role ids, which Browser.post allows.
        HttpResponse<String> saved = admin.post("/secure/AccessManager!preprocessSubmit.jspa", "roles", "10001", "roles", "10002",
                "multiGroups", "jira-software-users", "multiUserPicker", "user", "action", "save");

        // Unlike sharing, this save redirects to the access manager page itself rather than to the
        // Referer.
        assertEquals("/secure/AccessManager!default.jspa", Browser.location(saved));
        AccessManagerModel model = access().getAccessManager();
        // Roles are sorted before the comparison, since their stored order is not asserted.
        assertAll(() -> assertFalse(model.isLead()),
                () -> assertEquals(List.of(10001L, 10002L), model.getRoles().stream().map(AccessRole::getRoleId).sorted().collect(Collectors.toList())),
                () -> assertEquals(List.of("jira-software-users"), model.getGroups().stream().map(AccessGroup::getGroupName).collect(Collectors.toList())),
                () -> assertEquals(List.of("user"), model.getUsers().stream().map(AccessUser::getUserKey).collect(Collectors.toList())));
        // The reloaded page marks role 10001 as checked.
        assertTrue(admin.get("/secure/AccessManager!default.jspa").body().contains("value=\"10001\" checked"));

        // An unknown group refuses the whole save: the message shows, and the stored groups stay
        // as the previous save left them.
        HttpResponse<String> refused = admin.post("/secure/AccessManager!preprocessSubmit.jspa", "multiGroups", "no-such-group", "multiUserPicker", "user");
        assertTrue(refused.body().contains("One or more of the selected groups do not exist."), refused.body());
        assertEquals(List.of("jira-software-users"), access().getAccessManager().getGroups().stream().map(AccessGroup::getGroupName).collect(Collectors.toList()));
    }

    @Test
    void theProjectPageShowsThePanelAndOneScheduledIssue() {
        String name = unique("On the project page");
        int id = Wizard.create(admin, name);
        // PANEL_ITEM selects the plug-in's project tab panel.
        String list = admin.get("/projects/DEMO?selectedItem=" + PANEL_ITEM).body();
        assertTrue(list.contains("id=\"scheduled-issues-project-tab-panel\"") && list.contains("<h2>Scheduled issues - Demo project</h2>"), list);
        // The panel's script loads the first page of up to 50 scheduled issues from this address;
        // calling it directly as admin confirms the new issue is listed.
        String listed = "/rest/thescheduler/1.0/scheduled-issue/project/10000?offset=0&limit=50";
        assertTrue(list.contains("data-rest=\"" + listed + "\""), list);
        assertTrue(TestHost.call("GET", listed, "admin", "admin", null).body().contains("\"name\":\"" + name + "\""));

        // scheduledJobId narrows the panel to one scheduled issue, with an edit link and that
        // issue's own REST address.
        String one = admin.get("/projects/DEMO?selectedItem=" + PANEL_ITEM + "&scheduledJobId=" + id).body();
        assertTrue(one.contains("data-scheduled-job-id=\"" + id + "\"") && one.contains("EditScheduledIssue!default.jspa?scheduledIssueId=" + id), one);
        assertTrue(one.contains("data-rest=\"/rest/thescheduler/1.0/scheduled-issue/" + id + "\""), one);

        // A scheduled issue made in project 10001 through the full wizard is refused by the DEMO
        // panel with a message.
        String opsFormId = Wizard.open(admin, CREATE, "projectId=10001");
        int opsJob = Wizard.jobId(Wizard.finish(admin, CREATE, opsFormId, unique("In OPS"), 10001L, "s", Wizard.WEEKLY));
        assertTrue(admin.get("/projects/DEMO?selectedItem=" + PANEL_ITEM + "&scheduledJobId=" + opsJob).body()
                .contains("The scheduled issue does not exist in this project."));
    }

    @Test
    void theProjectPanelIsBehindThePluginAccessCondition() {
        // Under this access model the plain user is kept out: the panel address answers 404 and
        // its body holds no panel markup.
        access().update(new AccessManagerModel(true, List.of(), List.of(), List.of()));
        Browser user = new Browser("user");
        HttpResponse<String> hidden = user.get("/projects/DEMO?selectedItem=" + PANEL_ITEM);
        assertEquals(404, hidden.statusCode());
        assertFalse(hidden.body().contains("scheduled-issues-project-tab-panel"), hidden.body());

        // Naming the user in the access model brings back both the tab link on the project page
        // and the panel itself.
        access().update(new AccessManagerModel(false, List.of(), List.of(new AccessUser("user")), List.of()));
        assertTrue(user.get("/projects/DEMO").body().contains("id=\"scheduled-issues-project-tab-panel-link\""));
        assertTrue(user.get("/projects/DEMO?selectedItem=" + PANEL_ITEM).body().contains("id=\"scheduled-issues-project-tab-panel\""));
    }

    @Test
    void theIssuePageShowsThePanelOnlyForAnIssueAScheduledIssueCreated() {
        String name = unique("Creates issues");
        int id = Wizard.create(admin, name);
        // Firing runs the scheduled issue at once; the first run's issueKey is the issue it
        // created.
        HttpResponse<String> fired = TestHost.rest("POST", "/scheduled-issue/fire", "admin", "{\"scheduledIssueIdsToExecute\":[" + id + "]}");
        JsonArray runs = JsonParser.parseString(fired.body()).getAsJsonArray();
        String created = runs.get(0).getAsJsonObject().get("issueKey").getAsString();

        // That issue's page shows the panel with the scheduled issue's name and a link that
        // carries its id.
        String page = admin.get("/browse/" + created).body();
        assertTrue(page.contains("id=\"issue-web-panel\"") && page.contains(">" + name + "</a>"), page);
        assertTrue(page.contains("scheduledJobId=" + id), page);
        // DEMO-1 is expected not to come from any scheduled issue, so its page gets no panel.
        assertFalse(admin.get("/browse/DEMO-1").body().contains("issue-web-panel"));
    }

    @Test
    void loginIsHttpBasicAndTheSessionKeepsItsUserOnly() {
        // A Browser with no credentials is answered with 401 and a Basic WWW-Authenticate
        // challenge.
        Browser browser = new Browser(null);
        HttpResponse<String> anonymous = browser.get("/secure/ManageScheduledIssues!default.jspa");
        assertEquals(401, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));

        // The wizard is opened while logged in; dropping the credentials afterwards leaves only
        // the session cookie.
        browser.login("admin");
        String formId = Wizard.open(browser, CREATE, "projectId=10000");
        browser.login(null);
        assertTrue(browser.get(CREATE + "_Step1!default.jspa?formId=" + formId).body().contains("name=\"formId\" value=\"" + formId + "\""),
                "the session cookie alone keeps the login and the form");
        assertEquals(200, browser.get("/rest/thescheduler/1.0/global/share").statusCode(), "the pages' scripts call the REST API with the session");

        // The same cookie jar is now used with another user's credentials: the host starts a new
        // session, and the admin's form id has expired for it.
        browser.login("user");
        HttpResponse<String> other = browser.get(CREATE + "_Step1!default.jspa?formId=" + formId);
        assertNotEquals("", other.headers().firstValue("Set-Cookie").orElse(""), "another user gets a new session");
        assertTrue(other.body().contains("This form has expired"), other.body());
    }
}
