package pl.com.tt.thescheduler.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import pl.com.tt.thescheduler.TestHost;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The create wizard as a user goes through it, and what the REST API says of the result. */
final class Wizard {
    static final String CREATE = "/secure/pl.com.tt.thescheduler.CreateScheduledIssue";
    static final String EDIT = "/secure/pl.com.tt.thescheduler.EditScheduledIssue";
    static final String PANEL_ITEM = "pl.com.tt.jira.plugin.theschedulerpro:scheduled-issues-project-tab-panel-link";
    static final String WEEKLY = "[{\"triggerType\":\"CRON\",\"cronExpression\":\"0 0 12 ? * MON\",\"timeZone\":\"UTC\"}]";

    private Wizard() {
    }

    /** Opens the wizard (start query e.g. "projectId=10000") and answers the form id of step 1. */
    static String open(Browser browser, String action, String query) {
        // The default action answers a redirect to step 1; its target carries the form id that
        // every later step must post.
        String step1 = Browser.location(browser.get(action + "!default.jspa?" + query));
        assertEquals(200, browser.get(step1).statusCode());
        // Takes everything after "formId=", so the form id has to be the last parameter of step
        // 1's address.
        return step1.substring(step1.indexOf("formId=") + "formId=".length());
    }

    static HttpResponse<String> step1(Browser browser, String action, String formId, String name, long projectId) {
        return browser.post(action + "_Step1.jspa", "formId", formId, "scheduledIssueName", name, "scheduledIssueDescription", "made by a test",
                "project", String.valueOf(projectId), "issuetype", "10000", "scheduledIssueCreatorKey", "admin", "action", "next");
    }

    static HttpResponse<String> step2(Browser browser, String action, String formId, String summary) {
        return browser.post(action + "_Step2.jspa", "formId", formId, "summary", summary, "reporter", "admin",
                "setCustomInitialStatus", "false", "action", "next");
    }

    static HttpResponse<String> step3(Browser browser, String action, String formId, String triggers) {
        return browser.post(action + "_Step3.jspa", "formId", formId, "calendarId", "", "triggersData", triggers, "action", "next");
    }

    /** Goes through the three steps after step 1's page is open; answers where the saved scheduled issue sends the user. */
    static String finish(Browser browser, String action, String formId, String name, long projectId, String summary, String triggers) {
        // Each step posts and then follows its redirect with a GET, as a browser would, so the
        // next step's page is loaded before it is posted.
        browser.get(Browser.location(step1(browser, action, formId, name, projectId)));
        browser.get(Browser.location(step2(browser, action, formId, summary)));
        // Step 3's redirect leads to a page that redirects again; only that second target carries
        // scheduledJobId.
        return Browser.location(browser.get(Browser.location(step3(browser, action, formId, triggers))));
    }

    /** Creates a scheduled issue in DEMO with a weekly trigger; answers its id. */
    static int create(Browser browser, String name) {
        String formId = open(browser, CREATE, "projectId=10000");
        return jobId(finish(browser, CREATE, formId, name, 10000L, name + " summary", WEEKLY));
    }

    static int jobId(String location) {
        // Takes everything after "scheduledJobId=", so it must be the last parameter; any text
        // after the number makes parseInt throw NumberFormatException.
        return Integer.parseInt(location.substring(location.indexOf("scheduledJobId=") + "scheduledJobId=".length()));
    }

    static JsonObject read(int id) {
        HttpResponse<String> response = TestHost.rest("GET", "/scheduled-issue/" + id, "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
