/*
 * Checks the plug-in's part in the host's user ownership transfer. It adds two fresh users and
 * imports a scheduled issue that names the leaving user as creator, share target and value of
 * three user fields. It also adds the leaving user to the access settings. It then runs the
 * transfer as a dry run and for real, and reads back the stored scheduled issue and the access
 * rows to see that every reference now names the heir.
 */
package pl.com.tt.thescheduler.hostcalls;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import host.users.HostUser;
import host.users.HostUserManager;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.SharedUser;
import pl.com.tt.thescheduler.model.dao.AccessUserDao;
import pl.com.tt.thescheduler.service.AccessManagerService;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** TheSchedulerUserOwnershipTransferHandler, as the host's ownership transfer calls it. */
class OwnershipTransferTest {

    @Test
    void transferListsAndMovesTheUsersScheduledIssuesSharesAndAccess() {
        TestHost.launcher();
        // n stays below one million, so ids of 70,000,000 + n and 80,000,000 + n never collide,
        // and names and ids differ between runs.
        long n = System.nanoTime() % 1_000_000;
        String from = "leaver" + n;
        String to = "heir" + n;
        HostUserManager users = (HostUserManager) ComponentAccessor.getComponent(UserManager.class);
        users.addUser(new HostUser(70_000_000L + n, from, from, "Leaver", from + "@localhost", true, TimeZone.getTimeZone("UTC"), Locale.ENGLISH), null);
        users.addUser(new HostUser(80_000_000L + n, to, to, "Heir", to + "@localhost", true, TimeZone.getTimeZone("UTC"), Locale.ENGLISH), null);
        String name = "Owned " + n;
        // The leaver appears as creator, as a share beside "user", and as the value of the
        // assignee and two custom fields; customfield_10003 holds three values: the leaver alone,
        // "user" alone, and both.
        assertEquals(200, Backups.importProjects(Backups.backup(Backups.scheduledIssue(name, 10001, from, from + ", user",
                Backups.field("assignee") + Backups.field("customfield_10002") + Backups.field("customfield_10003")
                        + Backups.param("assignee", from) + Backups.param("customfield_10002", from)
                        + Backups.param("customfield_10003", from) + Backups.param("customfield_10003", "user")
                        + Backups.param("customfield_10003", "user, " + from))), 10001).statusCode());
        AccessManagerService access = TestHost.bean(AccessManagerService.class);
        AccessManagerModel accessManager = access.getAccessManager();
        // Adds the leaver to the access settings' users, so the transfer has an access entry to
        // move as well.
        accessManager.getUsers().add(new AccessUser(from));
        access.update(accessManager);

        String listed = "{\"affectedEntities\":[{\"type\":\"TRANSFER_OWNERSHIP\",\"description\":\"The Scheduler access settings "
                + "(users, groups and roles that may use scheduled issues)\",\"link\":\"pl.com.tt.thescheduler.actions.access-manager -\\u003e "
                + "http://localhost:" + TestHost.port() + "/secure/AccessManager!default.jspa\"},{\"type\":\"TRANSFER_OWNERSHIP\",\"description\":\"Scheduled issues\","
                + "\"link\":\"pl.com.tt.thescheduler.actions.manage -\\u003e http://localhost:" + TestHost.port() + "/secure/ManageScheduledIssues!default.jspa\"}],"
                + "\"errorMessages\":[]}";
        HttpResponse<String> dryRun = transfer(from, to, true);
        assertEquals(200, dryRun.statusCode(), dryRun.body());
        assertEquals(listed, dryRun.body());
        // The real run returns the same listing as the dry run, since both report what is
        // affected.
        HttpResponse<String> done = transfer(from, to, false);
        assertEquals(200, done.statusCode(), done.body());
        assertEquals(listed, done.body());

        ScheduledJob job = Backups.job(name);
        assertEquals(to, job.getCreatedBy());
        // Sorted before comparing because the stored order of shares is not checked; "user" keeps
        // its share.
        assertEquals(List.of(to, "user"), job.getShare().getUsers().stream().map(SharedUser::getUserKey).sorted().collect(Collectors.toList()));
        Map<String, String[]> params = job.getScheduledIssue().getParamsAsStringArray();
        assertArrayEquals(new String[]{to}, params.get("assignee"));
        assertArrayEquals(new String[]{to}, params.get("customfield_10002"));
        // A multi-user picker's value is kept as user keys each followed by ", ".
        assertEquals(List.of(to + ", ", "user, ", "user, " + to + ", "), List.of(params.get("customfield_10003")).stream().sorted().collect(Collectors.toList()));
        AccessUserDao accessUsers = TestHost.bean(AccessUserDao.class);
        // The leaver's access entry moved to the heir rather than being copied.
        assertEquals(0, accessUsers.countUserKeys(from));
        assertEquals(1, accessUsers.countUserKeys(to));
        // A second dry run lists nothing, since no scheduled issue or access entry still names the
        // leaver.
        assertEquals("{\"affectedEntities\":[],\"errorMessages\":[]}", transfer(from, to, true).body());
    }

    private static HttpResponse<String> transfer(String from, String to, boolean dryRun) {
        // The user names go into the query unencoded; they hold only letters and digits.
        return TestHost.call("POST", "/rest/api/2/user/ownership?from=" + from + "&to=" + to + "&dryRun=" + dryRun, "admin", "admin", null);
    }
}
