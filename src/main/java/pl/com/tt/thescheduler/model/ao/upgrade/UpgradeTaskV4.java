/*
 * Upgrades the scheduler's Active Objects data to model version 4 by copying rows from the old V1
 * tables into the new, split-up tables. upgrade first brings every old and new entity table into
 * the schema. It then converts each old scheduled issue into a scheduled job plus either a
 * scheduled issue or a scheduled subtask, and attaches the issue's params, fields, share settings,
 * triggers and fire history to the new rows. Next it copies the first access manager row with its
 * groups, roles and users, and finally flushes. Group, role and user names stored as ",
 * "-separated text are checked through Jira's managers, and names that do not resolve are dropped.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.function.BiConsumer;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;
import pl.com.tt.thescheduler.model.ao.AccessManagerEntity;
import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;
import pl.com.tt.thescheduler.model.ao.AccessUserEntity;
import pl.com.tt.thescheduler.model.ao.FieldEntity;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.ParamEntity;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;
import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;
import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;
import pl.com.tt.thescheduler.model.ao.SharedUserEntity;
import pl.com.tt.thescheduler.model.ao.previous.AccessManagerV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.FieldV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.FireHistoryEntryV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.FireHistoryEntryV2Entity;
import pl.com.tt.thescheduler.model.ao.previous.ParamV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.ScheduledIssueShareV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.ScheduledIssueV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.TriggerV1Entity;
import pl.com.tt.thescheduler.model.ao.previous.TriggerV2Entity;

/**
 * Registered through the Spring scanner so the constructor receives Jira's group, role and user
 * managers; ActiveObjects calls getModelVersion and upgrade.
 */
@Scanned
public class UpgradeTaskV4 implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskV4.class);

    /**
     * Target version 4; ActiveObjects runs this task when bringing stored data up to this version.
     */
    private static final ModelVersion modelVersion = ModelVersion.valueOf("4");

    /**
     * Used only to check that group names taken from old records exist before they are copied.
     */
    private GroupManager groupManager;

    /**
     * Resolves role names from old records to project roles, whose numeric ids are stored instead
     * of the names.
     */
    private ProjectRoleManager projectRoleManager;

    /**
     * Looks up users by key; keys with no matching user are skipped.
     */
    private UserManager userManager;

    @Autowired
    public UpgradeTaskV4(
            @ComponentImport GroupManager groupManager,
            @ComponentImport ProjectRoleManager projectRoleManager,
            @ComponentImport UserManager userManager) {

        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.userManager = userManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.debug("Starting The Scheduler AO migration task v4");

        // Both old and new entity classes are listed so that every table read or written below
        // exists before any row is copied.
        ao.migrate(
                AccessManagerV1Entity.class,
                AccessManagerEntity.class,
                AccessGroupEntity.class,
                AccessRoleEntity.class,
                AccessUserEntity.class,
                ParamV1Entity.class,
                ParamEntity.class,
                ScheduledIssueV1Entity.class,
                ScheduledJobEntity.class,
                ScheduledIssueEntity.class,
                ScheduledSubtaskEntity.class,
                ScheduledIssueShareV1Entity.class,
                ScheduledJobShareEntity.class,
                SharedGroupEntity.class,
                SharedRoleEntity.class,
                SharedUserEntity.class,
                FireHistoryEntryV1Entity.class,
                FireHistoryEntryV2Entity.class,
                TriggerV2Entity.class,
                TriggerV1Entity.class,
                FieldV1Entity.class,
                FieldEntity.class);

        // Neither conversion reads rows the other one creates.
        migrateScheduledIssue(ao);
        migrateAccessManager(ao);

        log.debug("Flushing all migrated data");

        // Writes cached entity values to the database so the copied rows are complete when the
        // task ends.
        ao.flushAll();

        log.debug("Finished The Scheduler AO migration task v4");
    }

    /**
     * Copies one old param's name and value into a new ParamEntity owned by the given parent.
     * Callers in this class pass exactly one of the scheduled issue or subtask as non-null and
     * always pass null for the SI subtask, so the new row links to one parent.
     */
    public void migrateParams(
            ActiveObjects ao,
            ParamV1Entity paramEntity,
            ScheduledIssueEntity scheduledIssueEntity,
            ScheduledSubtaskEntity scheduledSubtaskEntity,
            SISubtaskEntity sISubtaskEntity) {

        DBParam[] createParamDbParams = {
                new DBParam("PARAM_NAME", paramEntity.getParamName()),
                new DBParam("PARAM_VALUE", paramEntity.getParamValue()),
                new DBParam("SCHEDULED_ISSUE_ID", scheduledIssueEntity),
                new DBParam("SCHEDULED_SUBTASK_ID", scheduledSubtaskEntity),
                new DBParam("SI_SUBTASK_ID", sISubtaskEntity)
        };

        ao.create(ParamEntity.class, createParamDbParams);
    }

    /**
     * Copies the first old access manager row, if there is one, into a new AccessManagerEntity. It
     * then creates one child row for each valid group, project role and user listed in the old
     * row's text. When no old row exists, nothing is created.
     */
    public void migrateAccessManager(ActiveObjects ao) {
        // limit(1) means at most one old row is read; any further rows are ignored.
        AccessManagerV1Entity[] accessManagerV1Table = ao.find(AccessManagerV1Entity.class, Query.select().limit(1));

        if (accessManagerV1Table != null && accessManagerV1Table.length > 0) {
            AccessManagerV1Entity accessManagerV1Entity = accessManagerV1Table[0];

            DBParam[] createParamDbParams = {
                    new DBParam("LEAD", accessManagerV1Entity.isLead())
            };

            // The new entity is created first because every group, role and user row stores its ID
            // as ACCESS_MANAGER_ID.
            AccessManagerEntity accessManagerEntity = ao.create(AccessManagerEntity.class, createParamDbParams);

            if (accessManagerV1Entity.getGroups() != null) {
                // Splitting on comma plus space turns "admins, devs" into two names, while
                // "admins,devs" stays one token. An empty string yields one empty token, which the
                // first filter drops. Names that groupExists rejects are dropped silently.
                Arrays.stream(accessManagerV1Entity.getGroups().split(", "))
                        .filter(group -> group != null && !group.isEmpty())
                        .filter(group -> groupManager.groupExists(group))
                        .forEach(group -> {
                            DBParam[] accessGroupParams = {
                                    new DBParam("GROUP_NAME", (group)),
                                    new DBParam("ACCESS_MANAGER_ID", accessManagerEntity.getID())
                            };
                            ao.create(AccessGroupEntity.class, accessGroupParams);
                        });
            }

            if (accessManagerV1Entity.getProjectRoles() != null) {
                // Each name is resolved to a ProjectRole, and the role's numeric id is stored;
                // names for which getProjectRole returns null are skipped.
                Arrays.stream(accessManagerV1Entity.getProjectRoles().split(", "))
                        .filter(role -> role != null && !role.isEmpty())
                        .map(role -> projectRoleManager.getProjectRole(role))
                        .filter(projectRole -> projectRole != null)
                        .forEach(projectRole -> {
                            DBParam[] accessRoleParams = {
                                    new DBParam("ROLE_ID", (projectRole.getId())),
                                    new DBParam("ACCESS_MANAGER_ID", accessManagerEntity.getID())
                            };
                            ao.create(AccessRoleEntity.class, accessRoleParams);
                        });
            }

            if (accessManagerV1Entity.getSingleUsers() != null) {
                // Entries are treated as user keys, not user names. The stored key is taken from
                // the found user, and a key with no user is skipped.
                Arrays.stream(accessManagerV1Entity.getSingleUsers().split(", "))
                        .filter(user -> user != null && !user.isEmpty())
                        .map(user -> userManager.getUserByKey(user))
                        .filter(applicationUser -> applicationUser != null)
                        .forEach(applicationUser -> {
                            DBParam[] accessUserParams = {
                                    new DBParam("USER_KEY", (applicationUser.getKey())),
                                    new DBParam("ACCESS_MANAGER_ID", accessManagerEntity.getID())
                            };
                            ao.create(AccessUserEntity.class, accessUserParams);
                        });
            }
        }
    }

    /**
     * Copies one old field's name and class name into a new FieldEntity, linked as in
     * migrateParams to whichever of the issue or subtask is non-null.
     */
    public void migrateFields(
            ActiveObjects ao,
            FieldV1Entity fieldEntity,
            ScheduledIssueEntity scheduledIssueEntity,
            ScheduledSubtaskEntity scheduledSubtaskEntity,
            SISubtaskEntity sISubtaskEntity) {

        DBParam[] createParamDbParams = {
                new DBParam("FIELD_NAME", (fieldEntity.getFieldName())),
                new DBParam("FIELD_CLASS_NAME", (fieldEntity.getFieldClassName())),
                new DBParam("SCHEDULED_ISSUE_ID", scheduledIssueEntity),
                new DBParam("SCHEDULED_SUBTASK_ID", scheduledSubtaskEntity),
                new DBParam("SI_SUBTASK_ID", sISubtaskEntity)
        };

        ao.create(FieldEntity.class, createParamDbParams);
    }

    /**
     * Copies one old trigger's start date, end date and cron expression into a TriggerV2Entity
     * attached to the new scheduled job.
     */
    public void migrateTriggers(
            ActiveObjects ao,
            TriggerV1Entity triggerV1Entity,
            ScheduledJobEntity scheduledJobEntity) {

        DBParam[] createParamDbParams = {
                new DBParam("START_DATE", (triggerV1Entity.getStartDate())),
                new DBParam("END_DATE", (triggerV1Entity.getEndDate())),
                new DBParam("CRON_EXPRESSION", (triggerV1Entity.getCronExpression())),
                new DBParam("SCHEDULED_JOB_ID", scheduledJobEntity)
        };

        ao.create(TriggerV2Entity.class, createParamDbParams);
    }

    /**
     * Copies one old fire history entry into the V2 table and adds action and status values that
     * the V1 entry does not carry. Every entry is marked as not fired manually, and its project id
     * is taken from the new job.
     */
    public void migrateFireHistory(
            ActiveObjects ao,
            FireHistoryEntryV1Entity fireHistoryEntryV1Entity,
            ScheduledJobEntity scheduledJobEntity) {
        int scheduledJobEntityId = scheduledJobEntity.getID();
        FireHistoryEntryV2Entity.ExecutedAction executedAction = FireHistoryEntryV2Entity.ExecutedAction.NOT_AVAILABLE;
        FireHistoryEntryV2Entity.ExecutedStatus executedStatus = FireHistoryEntryV2Entity.ExecutedStatus.NOT_AVAILABLE;

        // A non-zero job id marks the entry as a completed issue creation. For example, job id 12
        // gives CREATE_ISSUE and COMPLETED, while id 0 leaves both as NOT_AVAILABLE.
        if (scheduledJobEntityId != 0) {
            executedAction = FireHistoryEntryV2Entity.ExecutedAction.CREATE_ISSUE;
            executedStatus = FireHistoryEntryV2Entity.ExecutedStatus.COMPLETED;
        }

        DBParam[] createParamDbParams = {
                new DBParam("ISSUE_ID", (fireHistoryEntryV1Entity.getIssueId())),
                new DBParam("EXECUTED_ACTION", (executedAction)),
                new DBParam("EXECUTED_STATUS", (executedStatus)),
                new DBParam("FIRED_MANUALLY", (false)),
                new DBParam("RESULT", (fireHistoryEntryV1Entity.getResult())),
                new DBParam("FIRED_AT", (fireHistoryEntryV1Entity.getFiredAt())),
                new DBParam("FIRED_BY", (fireHistoryEntryV1Entity.getFiredBy())),
                new DBParam("PROJECT_ID", (scheduledJobEntity.getProjectId())),
                new DBParam("SCHEDULED_JOB_ID", scheduledJobEntityId)
        };

        ao.create(FireHistoryEntryV2Entity.class, createParamDbParams);

    }

    /**
     * Copies an old share setting into a new ScheduledJobShareEntity for the job, then adds one
     * child row for each valid group, project role and user, using the same splitting and lookup
     * rules as migrateAccessManager. forEachOrdered creates the child rows in the order the names
     * appear in the old text.
     */
    public void migrateScheduledJobShare(
            ActiveObjects ao,
            ScheduledIssueShareV1Entity scheduledIssueShareV1Entity,
            ScheduledJobEntity scheduledJobEntity) {

        DBParam[] createScheduledJobShareDbParams = {
                new DBParam("LEAD", (scheduledIssueShareV1Entity.isLead())),
                new DBParam("EVERYONE", (scheduledIssueShareV1Entity.isEveryone())),
                new DBParam("SCHEDULED_JOB_ID", (scheduledJobEntity.getID()))
        };

        // Created before the children because each child stores this share's ID as
        // SCHEDULED_JOB_SHARE_ID.
        ScheduledJobShareEntity shareEntity = ao.create(ScheduledJobShareEntity.class, createScheduledJobShareDbParams);

        if (scheduledIssueShareV1Entity.getGroups() != null) {
            Arrays.stream(scheduledIssueShareV1Entity.getGroups().split(", "))
                    .filter(group -> group != null && !group.isEmpty())
                    .filter(group -> groupManager.groupExists(group))
                    .forEachOrdered(group -> {
                        DBParam[] sharedGroupParams = {
                                new DBParam("GROUP_NAME", (group)),
                                new DBParam("SCHEDULED_JOB_SHARE_ID", shareEntity.getID())
                        };
                        ao.create(SharedGroupEntity.class, sharedGroupParams);
                    });
        }

        if (scheduledIssueShareV1Entity.getProjectRoles() != null) {
            // A role name passes only if getProjectRole returns a role, and that role's id is what
            // gets stored.
            Arrays.stream(scheduledIssueShareV1Entity.getProjectRoles().split(", "))
                    .filter(role -> role != null && !role.isEmpty())
                    .filter(role -> projectRoleManager.getProjectRole(role) != null)
                    .map(role -> projectRoleManager.getProjectRole(role))
                    .filter(projectRole -> projectRole != null)
                    .forEachOrdered(projectRole -> {
                        DBParam[] sharedRoleParams = {
                                new DBParam("ROLE_ID", (projectRole.getId())),
                                new DBParam("SCHEDULED_JOB_SHARE_ID", shareEntity.getID())
                        };
                        ao.create(SharedRoleEntity.class, sharedRoleParams);
                    });
        }

        if (scheduledIssueShareV1Entity.getSingleUsers() != null) {
            Arrays.stream(scheduledIssueShareV1Entity.getSingleUsers().split(", "))
                    .filter(user -> user != null && !user.isEmpty())
                    .map(user -> userManager.getUserByKey(user))
                    .filter(applicationUser -> applicationUser != null)
                    .forEachOrdered(applicationUser -> {
                        DBParam[] sharedUserParams = {
                                new DBParam("USER_KEY", (applicationUser.getKey())),
                                new DBParam("SCHEDULED_JOB_SHARE_ID", shareEntity.getID())
                        };
                        ao.create(SharedUserEntity.class, sharedUserParams);
                    });
        }
    }

    /**
     * Builds a consumer that converts one old scheduled issue together with everything attached to
     * it, and hands it to EntityMigrator for the ScheduledIssueV1Entity table. Each old issue
     * becomes one ScheduledJobEntity holding the shared scheduling data. Depending on its subtask
     * flag, it also gets either one ScheduledSubtaskEntity or one ScheduledIssueEntity holding the
     * issue-creation settings.
     */
    public void migrateScheduledIssue(ActiveObjects ao) {
        EntityMigrator<ScheduledIssueV1Entity> entityMigrator = new EntityMigrator<ScheduledIssueV1Entity>();

        BiConsumer<ScheduledIssueV1Entity, ActiveObjects> scheduledIssueV1EntityConsumer = (previousScheduledIssue, activeObjects) -> {

            DBParam[] createScheduledJobDbParams = {
                    new DBParam("NAME", (previousScheduledIssue.getName())),
                    new DBParam("DESCRIPTION", (previousScheduledIssue.getDescription())),
                    new DBParam("PROJECT_ID", (previousScheduledIssue.getProjectId())),
                    new DBParam("DISABLED", (previousScheduledIssue.isDisabled())),
                    new DBParam("CREATED_BY", (previousScheduledIssue.getCreatedBy())),
                    new DBParam("CREATED_AT", (previousScheduledIssue.getCreatedAt())),
                    new DBParam("MODIFIED_BY", (previousScheduledIssue.getModifiedBy())),
                    new DBParam("MODIFIED_AT", (previousScheduledIssue.getModifiedAt())),
                    new DBParam("PREV_FIRE_TIME", (previousScheduledIssue.getPrevFireTime())),
                    new DBParam("FIRE_COUNT", (previousScheduledIssue.getFireCount()))
            };

            // The job is created first so every row created below can reference it as
            // SCHEDULED_JOB_ID.
            ScheduledJobEntity scheduledJobEntity = ao.create(ScheduledJobEntity.class, createScheduledJobDbParams);


            // The branch below sets exactly one of these two; the other stays null and is passed
            // as null to the param and field copies.
            ScheduledIssueEntity scheduledIssueEntity = null;
            ScheduledSubtaskEntity scheduledSubtaskEntity = null;

            IssuesInterface.CreateLinkedType[] createLinkedTypeTable = IssuesInterface.CreateLinkedType.values();
            // The old integer is used as an index into CreateLinkedType.values(), so null is read
            // as 0, the first constant, and 2 maps to the third constant. The value must be below
            // the number of constants.
            Integer linkedType = previousScheduledIssue.getCreateLinked() == null ? 0 : previousScheduledIssue.getCreateLinked();

            // isCreateAsSubtask returns a Boolean, so null is checked first and counts as not a
            // subtask, which avoids unboxing a null. Only the subtask row stores PARENT_ID.
            if (previousScheduledIssue.isCreateAsSubtask() != null && previousScheduledIssue.isCreateAsSubtask()) {
                DBParam[] createScheduledSubtaskDbParams = {
                        new DBParam("ISSUE_TYPE_ID", (previousScheduledIssue.getIssueTypeId())),
                        new DBParam("ISSUE_LINK_TYPE_ID", (previousScheduledIssue.getIssueLinkTypeId())),
                        new DBParam("INCREASE_PRIORITY", (previousScheduledIssue.isIncreasePriority())),
                        new DBParam("CREATE_WHEN_RESOLUTION", (previousScheduledIssue.isCreateWhenResolution())),
                        new DBParam("CREATE_WHEN_MAX_VALUE", (previousScheduledIssue.isCreateWhenMaxValue())),
                        new DBParam("CREATE_LINKED_TYPE", createLinkedTypeTable[linkedType]),
                        new DBParam("LAST_REAL_ISSUE_ID", (previousScheduledIssue.getLastRealIssueId())),
                        new DBParam("PARENT_ID", (previousScheduledIssue.getParentIssueId())),
                        new DBParam("SCHEDULED_JOB_ID", scheduledJobEntity)
                };

                scheduledSubtaskEntity = ao.create(ScheduledSubtaskEntity.class, createScheduledSubtaskDbParams);
            } else {
                // Writes 0 back onto the old entity object when its value is null; the new row
                // uses linkedType, which already treats null as 0.
                if (previousScheduledIssue.getCreateLinked() == null) {
                    previousScheduledIssue.setCreateLinked(0);
                }

                DBParam[] createScheduledIssueDbParams = {
                        new DBParam("ISSUE_TYPE_ID", (previousScheduledIssue.getIssueTypeId())),
                        new DBParam("ISSUE_LINK_TYPE_ID", (previousScheduledIssue.getIssueLinkTypeId())),
                        new DBParam("INCREASE_PRIORITY", (previousScheduledIssue.isIncreasePriority())),
                        new DBParam("CREATE_WHEN_RESOLUTION", (previousScheduledIssue.isCreateWhenResolution())),
                        new DBParam("CREATE_WHEN_MAX_VALUE", (previousScheduledIssue.isCreateWhenMaxValue())),
                        new DBParam("CREATE_LINKED_TYPE", createLinkedTypeTable[linkedType]),
                        new DBParam("LAST_REAL_ISSUE_ID", (previousScheduledIssue.getLastRealIssueId())),
                        new DBParam("SCHEDULED_JOB_ID", scheduledJobEntity)
                };

                scheduledIssueEntity = ao.create(ScheduledIssueEntity.class, createScheduledIssueDbParams);
            }

            // Each param is linked to the issue or subtask row created above, not to the job.
            for (ParamV1Entity paramEntity : previousScheduledIssue.getParams()) {
                migrateParams(ao, paramEntity, scheduledIssueEntity, scheduledSubtaskEntity, null);
            }

            // Share settings belong to the job; an old issue with no share row gets no share.
            ScheduledIssueShareV1Entity scheduledIssueShareV1Entity = previousScheduledIssue.getScheduledIssueShared();
            if (scheduledIssueShareV1Entity != null) {
                migrateScheduledJobShare(ao, scheduledIssueShareV1Entity, scheduledJobEntity);
            }

            for (FieldV1Entity fieldEntity : previousScheduledIssue.getFields()) {
                migrateFields(ao, fieldEntity, scheduledIssueEntity, scheduledSubtaskEntity, null);
            }

            // Triggers and fire history entries attach to the job, so they are copied the same way
            // for issues and subtasks.
            Arrays.stream(previousScheduledIssue.getTriggers())
                    .forEach(triggerEntity -> migrateTriggers(ao, triggerEntity, scheduledJobEntity));

            Arrays.stream(previousScheduledIssue.getFireHistoryEntries())
                    .forEach(fireHistory -> migrateFireHistory(ao, fireHistory, scheduledJobEntity));

        };

        // Nothing is copied until this call; the lambda above only defines how one old row is
        // converted.
        entityMigrator.migrateEntities(ScheduledIssueV1Entity.class, ao, scheduledIssueV1EntityConsumer);
    }
}
