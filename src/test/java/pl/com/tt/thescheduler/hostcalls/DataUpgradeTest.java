/*
 * Builds a database of the oldest table layout, fills it with rows, runs the launcher's upgrade
 * tasks on it and checks each row's fields in the current model. A separate test seeds an access
 * list at a non-first id and moves it with the DAO's own method. Each test opens its own in-memory
 * HSQLDB database and closes it in a finally block. The two private helpers keep assertions short:
 * one picks the single row with a given key, the other maps rows to a list of values.
 */
package pl.com.tt.thescheduler.hostcalls;

import host.ao.HostActiveObjects;
import net.java.ao.DBParam;
import net.java.ao.RawEntity;
import org.junit.jupiter.api.Test;
import pl.com.tt.thescheduler.TestHost;
import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;
import pl.com.tt.thescheduler.model.ao.AccessManagerEntity;
import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;
import pl.com.tt.thescheduler.model.ao.AccessUserEntity;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;
import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;
import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;
import pl.com.tt.thescheduler.model.ao.SharedUserEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.model.ao.previous.AccessManagerV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.FieldV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.FireHistoryEntryV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.OldParamEntity;
import pl.com.tt.thescheduler.model.ao.previous.ScheduledIssueShareV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.ScheduledIssueV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.TriggerV1Entity;
import pl.com.tt.thescheduler.model.dao.AccessManagerDaoImpl;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The upgrade tasks, run on a database of the plug-in's oldest tables as the launcher runs them at start. */
class DataUpgradeTest {

    @Test
    void anOlderDatabaseIsUpgradedToTheCurrentModelWithItsRows() throws Exception {
        // The nanosecond suffix gives each run its own in-memory database, so rows from another
        // test or an earlier run never show up in the counts below.
        HostActiveObjects ao = new HostActiveObjects("jdbc:hsqldb:mem:thescheduler-upgrade-" + System.nanoTime());
        try {
            // Only the old tables are created here; the current tables must come from the upgrade
            // itself, which is what the test checks.
            ao.migrate(ScheduledIssueV1Entity.class, OldParamEntity.class, FieldV1Entity.class, TriggerV1Entity.class,
                    ScheduledIssueShareV1Entity.class, FireHistoryEntryV1Entity.class, AccessManagerV1Entity.class);
            Timestamp at = new Timestamp(1_700_000_000_000L);
            // This row carries most of the old columns, so most of the assertions below trace back
            // to it; CREATE_LINKED is stored as the number 1.
            ScheduledIssueV1Entity old = ao.create(ScheduledIssueV1Entity.class, new DBParam("NAME", "Old weekly"),
                    new DBParam("PROJECT_ID", 10000L), new DBParam("ISSUE_TYPE_ID", 10001L), new DBParam("DISABLED", true),
                    new DBParam("CREATED_BY", "admin"), new DBParam("CREATED_AT", at), new DBParam("CREATE_LINKED", 1));
            // The subtask flag and a parent issue should send this row to a subtask job instead of
            // a scheduled issue; the assertions after the first job check that.
            ao.create(ScheduledIssueV1Entity.class, new DBParam("NAME", "Old subtask"), new DBParam("PROJECT_ID", 10001L),
                    new DBParam("ISSUE_TYPE_ID", 10002L), new DBParam("CREATE_AS_SUBTASK", true), new DBParam("PARENT_ISSUE_ID", 10002L));
            ao.create(OldParamEntity.class, new DBParam("PARAM_NAME", "summary"), new DBParam("PARAM_VALUE", "Weekly report"),
                    new DBParam("SCHEDULED_ISSUE_ID", old.getID()));
            ao.create(FieldV1Entity.class, new DBParam("FIELD_NAME", "summary"), new DBParam("FIELD_CLASS_NAME", "Summary"),
                    new DBParam("SCHEDULED_ISSUE_ID", old.getID()));
            ao.create(TriggerV1Entity.class, new DBParam("CRON_EXPRESSION", "0 0 12 * * ?"), new DBParam("START_DATE", at),
                    new DBParam("SCHEDULED_ISSUE_ID", old.getID()));
            // Each list mixes a known name with one the assertions expect to be dropped: only
            // "jira-software-users", "user" and the role "Developers" (as id 10001) survive.
            ao.create(ScheduledIssueShareV1Entity.class, new DBParam("EVERYONE", false), new DBParam("LEAD", true),
                    new DBParam("GROUPS", "jira-software-users, gone"), new DBParam("SINGLE_USERS", "user, ghost"),
                    new DBParam("PROJECT_ROLES", "Developers, Nope"), new DBParam("SCHEDULED_ISSUE_ID", old.getID()));
            ao.create(FireHistoryEntryV1Entity.class, new DBParam("ISSUE_ID", 10001L), new DBParam("FIRED_BY", "admin"),
                    new DBParam("FIRED_AT", at), new DBParam("SCHEDULED_ISSUE_ID", old.getID()));
            ao.create(AccessManagerV1Entity.class, new DBParam("LEAD", true), new DBParam("GROUPS", "jira-administrators"),
                    new DBParam("SINGLE_USERS", "user"), new DBParam("PROJECT_ROLES", "Users"));

            // Runs the same upgrade steps as at start, in their set order, on the old tables.
            TestHost.launcher().upgradeData(ao);

            // After every step the stored model version must read 8.
            assertEquals("8", ao.getStoredModelVersion().toString());
            ScheduledJobEntity job = only(ao.find(ScheduledJobEntity.class), ScheduledJobEntity::getName, "Old weekly");
            assertEquals(List.of(10000L, true, "admin", at), List.of(job.getProjectId(), job.isDisabled(), job.getCreatedBy(), job.getCreatedAt()));
            ScheduledIssueEntity issue = job.getScheduledIssueEntity();
            // The old number 1 is expected to become the enum constant at ordinal 1 of
            // CreateLinkedType.
            assertEquals(List.of(10001L, IssuesInterface.CreateLinkedType.values()[1]), List.of(issue.getIssueTypeId(), issue.getCreateLinkedType()));
            assertEquals(List.of("summary=Weekly report"), names(issue.getParams(), param -> param.getParamName() + "=" + param.getParamValue()));
            assertEquals(List.of("summary"), names(issue.getFields(), field -> field.getFieldName()));
            TriggerEntity trigger = job.getTriggers()[0];
            // The old trigger had no type or zone, so the upgrade is expected to set CRON and the
            // JVM's default time zone; the count check makes sure only one trigger was made.
            assertEquals(List.of(1, TriggerEntity.TriggerType.CRON, "0 0 12 * * ?", TimeZone.getDefault().getID(), at),
                    List.of(job.getTriggers().length, trigger.getTriggerType(), trigger.getCronExpression(), trigger.getTimeZoneId(), trigger.getStartDate()));
            ScheduledJobShareEntity share = job.getScheduledIssueShared();
            // The old share becomes a job-level share; LEAD true and EVERYONE false carry over
            // unchanged.
            assertEquals(List.of(ScheduledJobShareEntity.ShareType.JOB, true, false), List.of(share.getShareType(), share.isLead(), share.isEveryone()));
            assertEquals(List.of("user"), names(share.getSharedUsers(), SharedUserEntity::getUserKey));
            assertEquals(List.of("jira-software-users"), names(share.getSharedGroups(), SharedGroupEntity::getGroupName));
            assertEquals(List.of(10001L), names(share.getSharedRoles(), SharedRoleEntity::getRoleID));
            // History is now tied to the job by id, and the job's project id 10000 is expected to
            // be copied onto the entry.
            FireHistoryEntryEntity fired = only(ao.find(FireHistoryEntryEntity.class), FireHistoryEntryEntity::getScheduledJobId, job.getID());
            assertEquals(List.of(FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE, FireHistoryEntryEntity.ExecutionType.SCHEDULED, 10001L, 10000L),
                    List.of(fired.getExecutionResult(), fired.getExecutionType(), fired.getIssueId(), fired.getProjectId()));
            assertEquals(List.of(10001L), names(fired.getCreatedIssueEntities(), created -> created.getIssueId()));

            ScheduledJobEntity subtaskJob = only(ao.find(ScheduledJobEntity.class), ScheduledJobEntity::getName, "Old subtask");
            ScheduledSubtaskEntity subtask = subtaskJob.getScheduledSubtask();
            assertEquals(List.of(10002L, 10002L), List.of(subtask.getIssueTypeId(), subtask.getParentId()));
            // A subtask job has a subtask row and no scheduled issue row.
            assertEquals(null, subtaskJob.getScheduledIssueEntity());

            // Only one old access list was seeded, so the first row is the one to check; its role
            // "Users" is expected as id 10000.
            AccessManagerEntity access = ao.find(AccessManagerEntity.class)[0];
            assertEquals(true, access.isLead());
            assertEquals(List.of("user"), names(access.getAccessUsers(), AccessUserEntity::getUserKey));
            assertEquals(List.of("jira-administrators"), names(access.getAccessGroups(), AccessGroupEntity::getGroupName));
            assertEquals(List.of(10000L), names(access.getAccessRoles(), AccessRoleEntity::getRoleID));
        } finally {
            // Closing in finally releases the in-memory database even when an assertion fails.
            ao.close();
        }
    }

    @Test
    void anAccessListKeptAtTheOldIdMovesToTheFirstIdWithItsEntries() throws Exception {
        HostActiveObjects ao = new HostActiveObjects("jdbc:hsqldb:mem:thescheduler-access-" + System.nanoTime());
        try {
            ao.migrate(AccessManagerEntity.class, AccessGroupEntity.class, AccessRoleEntity.class, AccessUserEntity.class);
            // The list is put at id 1000 on purpose, so the move has to change its id and take its
            // child rows with it.
            ao.create(AccessManagerEntity.class, new DBParam("ID", 1000), new DBParam("LEAD", false));
            ao.create(AccessGroupEntity.class, new DBParam("GROUP_NAME", "jira-administrators"), new DBParam("ACCESS_MANAGER_ID", 1000));
            ao.create(AccessRoleEntity.class, new DBParam("ROLE_ID", 10000L), new DBParam("ACCESS_MANAGER_ID", 1000));
            ao.create(AccessUserEntity.class, new DBParam("USER_KEY", "user"), new DBParam("ACCESS_MANAGER_ID", 1000));

            // The DAO is called directly here instead of through the launcher, so only this one
            // step runs.
            new AccessManagerDaoImpl(ao).migrateRowToFirstId();

            AccessManagerEntity access = only(ao.find(AccessManagerEntity.class), AccessManagerEntity::getID, 1);
            // After the move exactly one row is left, at id 1, and its LEAD value is kept.
            assertEquals(List.of(1, false), List.of(ao.find(AccessManagerEntity.class).length, access.isLead()));
            assertEquals(List.of("user"), names(access.getAccessUsers(), AccessUserEntity::getUserKey));
            assertEquals(List.of("jira-administrators"), names(access.getAccessGroups(), AccessGroupEntity::getGroupName));
            assertEquals(List.of(10000L), names(access.getAccessRoles(), AccessRoleEntity::getRoleID));
        } finally {
            ao.close();
        }
    }

    /**
     * Fails unless exactly one row has the given key; value must not be null, and its boxed type
     * must match the key's, since Integer 1 does not equal Long 1.
     */
    private static <T extends RawEntity<?>, V> T only(T[] rows, Function<T, V> key, V value) {
        List<T> matching = Arrays.stream(rows).filter(row -> value.equals(key.apply(row))).collect(Collectors.toList());
        assertEquals(1, matching.size(), "rows with " + value);
        return matching.get(0);
    }

    /**
     * Keeps the order of the array, which is the order in which find returned the rows.
     */
    private static <T, V> List<V> names(T[] rows, Function<T, V> name) {
        return Arrays.stream(rows).map(name).collect(Collectors.toList());
    }
}
