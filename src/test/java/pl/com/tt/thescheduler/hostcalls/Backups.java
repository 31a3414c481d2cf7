package pl.com.tt.thescheduler.hostcalls;

import com.google.gson.JsonParser;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Export files (the plug-in's XML backups) for the tests, and the plug-in's import and export calls. */
final class Backups {
    /**
     * The namespace the backup root element declares.
     */
    static final String NAMESPACE = "http://www.tt.com.pl";

    private Backups() {
    }

    /** A backup holding the given scheduled issue elements. */
    static String backup(String... scheduledIssues) {
        // The BackupInformation header is fixed. The scheduled issue elements are joined in the
        // order given.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TheSchedulerBackup xmlns=\"" + NAMESPACE + "\">"
                + "<BackupInformation><JiraVersion>8.20.0</JiraVersion><PluginVersion>1.0.0</PluginVersion>"
                + "<BackupVersion>2.0</BackupVersion><BackupCreator>admin</BackupCreator><BackupTime>Dec 1, 2026</BackupTime>"
                + "<ExportType>all</ExportType><SkipDisabled>false</SkipDisabled><SkipInvalid>false</SkipInvalid></BackupInformation>"
                + "<TheSchedulerData>" + String.join("", scheduledIssues) + "</TheSchedulerData></TheSchedulerBackup>";
    }

    /**
     * A scheduled issue of issue type Task with a weekly cron trigger, created by the given user and shared with
     * the given users; fieldsAndParams are FieldElement and ParamElement elements, in that order.
     */
    static String scheduledIssue(String name, long projectId, String createdBy, String sharedUsers, String fieldsAndParams) {
        // All values are inserted unescaped, so they must not hold XML markup. sharedUsers becomes
        // the text of a single element.
        return "<ScheduledIssueElement><name>" + name + "</name><createdBy>" + createdBy + "</createdBy>"
                + "<projectId>" + projectId + "</projectId><issueTypeId>10000</issueTypeId><disabled>false</disabled>"
                + "<increasePriority>false</increasePriority><createWhenResolution>true</createWhenResolution>"
                + "<createWhenPriorityHasMaxValue>false</createWhenPriorityHasMaxValue>"
                + "<TriggerElement><triggerType>CRON</triggerType><cronExpression>0 0 12 ? * MON</cronExpression>"
                + "<timeZoneId>UTC</timeZoneId></TriggerElement>"
                + fieldsAndParams
                + "<SharedSIElement><sharedToEveryone>false</sharedToEveryone><sharedToLead>false</sharedToLead>"
                + "<sharedGroups></sharedGroups><sharedUsers>" + sharedUsers + "</sharedUsers><sharedRoles></sharedRoles></SharedSIElement>"
                + "<createLinked>0</createLinked><issueLinkTypeId>0</issueLinkTypeId><createAsSubtask>false</createAsSubtask>"
                + "<parentIssueId>0</parentIssueId></ScheduledIssueElement>";
    }

    static String field(String name) {
        // The name serves as both the field name and the field class name.
        return "<FieldElement><fieldName>" + name + "</fieldName><fieldClassName>" + name + "</fieldClassName></FieldElement>";
    }

    static String param(String name, String value) {
        return "<ParamElement><paramName>" + name + "</paramName><paramValue>" + value + "</paramValue></ParamElement>";
    }

    /** POST /project/projects-from-import-file: the projects a file holds. The file is the request body, as the page sends it. */
    static HttpResponse<String> projectsIn(String xml) {
        // The raw file is sent with the bare multipart type and no boundary.
        return TestHost.call("POST", "/rest/thescheduler/1.0/project/projects-from-import-file", "admin", "admin", xml, "multipart/form-data");
    }

    /** POST /project/import-projects-from-file?projectId=..: imports the file's scheduled issues of those projects. */
    static HttpResponse<String> importProjects(String xml, long... projectIds) {
        // One projectId parameter per id, so ids 10000 and 10001 give
        // "projectId=10000&projectId=10001". With no ids the query is empty.
        String query = Arrays.stream(projectIds).mapToObj(id -> "projectId=" + id).collect(Collectors.joining("&"));
        return TestHost.call("POST", "/rest/thescheduler/1.0/project/import-projects-from-file?" + query, "admin", "admin", xml, "multipart/form-data");
    }

    /** POST /project/export-projects for the selected projects: the exported file. */
    static String export(long... projectIds) {
        // Comma-joined into a JSON array, e.g. [10000,10001]. exportAll is false, so only these
        // projects are exported.
        String ids = Arrays.stream(projectIds).mapToObj(String::valueOf).collect(Collectors.joining(","));
        HttpResponse<String> response = TestHost.rest("POST", "/project/export-projects", "admin",
                "{\"exportAll\":false,\"projectIdsList\":[" + ids + "]}");
        // Any status but 200 fails with the server's answer.
        if (response.statusCode() != 200) {
            throw new AssertionError("export: " + response.statusCode() + " " + response.body());
        }
        // The exported file is the string under "xml".
        return JsonParser.parseString(response.body()).getAsJsonObject().get("xml").getAsString();
    }

    /** The scheduled issues with that name (in any project). */
    static List<ScheduledJob> jobs(String name) {
        // Read through the plug-in's own service bean from the running host.
        return TestHost.bean(ScheduledJobService.class).readByName(name);
    }

    /** The one scheduled issue with that name. */
    static ScheduledJob job(String name) {
        List<ScheduledJob> jobs = jobs(name);
        // Both zero and several matches fail the test.
        if (jobs.size() != 1) {
            throw new AssertionError(jobs.size() + " scheduled issues named " + name);
        }
        return jobs.get(0);
    }
}
