/*
 * Upgrades the stored data to model version 7. upgrade first brings the schema in line with both
 * the previous-version entities and the current ones, then copies the old fire history rows and
 * the old trigger rows into the new tables through EntityMigrator callbacks, and finally flushes.
 * Each old fire history row handled by the callback yields one new FireHistoryEntryEntity plus one
 * CreatedIssueEntity pointing at it, with the old manual flag and action/status pair folded into
 * an execution type and result. Trigger rows are copied field by field, with enum values carried
 * over by name and a blank time zone replaced by the JVM default.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.TimeZone;
import java.util.function.BiConsumer;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ao.CreatedIssueEntity;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.model.ao.previous.FireHistoryEntryV2Entity;
import pl.com.tt.thescheduler.model.ao.previous.TriggerV3Entity;

/**
 * Migrates data to every AO entity with refactored changes for FireHistoryEntryEntity, TriggerEntity and new entity: CreatedIssueEntity
 */
public class UpgradeTaskV7 implements ActiveObjectsUpgradeTask
{
    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskV7.class);
    /**
     * Returned by getModelVersion; Active Objects compares it with the stored model version to
     * decide whether this task runs.
     */
    private final static ModelVersion modelVersion = ModelVersion.valueOf("7");

    @Override
    public ModelVersion getModelVersion()
    {
        return modelVersion;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao)
    {
        log.debug("Starting The Scheduler AO migration task v7");

        // Old and new classes are listed together so the schema covers both the tables read and
        // the tables written below; this call must come before the copy steps, which create rows
        // in the new tables.
        ao.migrate(FireHistoryEntryV2Entity.class, FireHistoryEntryEntity.class, TriggerV3Entity.class, TriggerEntity.class, CreatedIssueEntity.class);

        migrateFireHistoryEntities(ao);
        migrateTriggerEntities(ao);

        log.debug("Flushing all migrated data");
        // Drops cached entity values after the bulk inserts, so later reads go to the database.
        ao.flushAll();
        log.debug("Finished The Scheduler AO migration task v7");
    }

    private void migrateFireHistoryEntities(ActiveObjects ao)
    {
        EntityMigrator<FireHistoryEntryV2Entity> entityMigrator = new EntityMigrator<>();
        // The callback ignores its ActiveObjects argument and writes through the ao captured from
        // the enclosing method.
        BiConsumer<FireHistoryEntryV2Entity, ActiveObjects> fireHistoryEntryV2EntityConsumer = (fireHistoryEntryV2Entity, activeObjects) ->
        {

            // A manually fired old entry becomes MANUAL; any other becomes SCHEDULED.
            FireHistoryEntryEntity.ExecutionType executionType = (fireHistoryEntryV2Entity.isFiredManually()) ? FireHistoryEntryEntity.ExecutionType.MANUAL : FireHistoryEntryEntity.ExecutionType.SCHEDULED;
            FireHistoryEntryEntity.ExecutionResult executionResult = getExecutionResult(fireHistoryEntryV2Entity.getExecutedAction(), fireHistoryEntryV2Entity.getExecutedStatus());
            // The old free-text result is kept as ERROR_MESSAGE; the two columns set to null have
            // no counterpart in the old entity.
            DBParam[] fireHistoryParams = {
                    new DBParam("ISSUE_ID", fireHistoryEntryV2Entity.getIssueId()),
                    new DBParam("FIRED_BY", fireHistoryEntryV2Entity.getFiredBy()),
                    new DBParam("FIRED_AT", fireHistoryEntryV2Entity.getFiredAt()),
                    new DBParam("EXECUTION_TYPE", executionType),
                    new DBParam("EXECUTION_RESULT", executionResult),
                    new DBParam("TRANSITION_SOURCE_ISSUE_ID", null), //does not occur in previous versions
                    new DBParam("ERROR_MESSAGE", fireHistoryEntryV2Entity.getResult()),
                    new DBParam("ERROR_STACKTRACE", null), //does not occur in previous versions
                    new DBParam("PROJECT_ID", fireHistoryEntryV2Entity.getProjectId()),
                    new DBParam("SCHEDULED_JOB_ID", fireHistoryEntryV2Entity.getScheduledJobId())
            };
            FireHistoryEntryEntity fireHistoryEntryEntity = ao.create(FireHistoryEntryEntity.class, fireHistoryParams);

            // Built from the entity just created, so the link row carries the stored issue ID and
            // the newly generated entry ID of that row.
            DBParam[] params = {
                    new DBParam("ISSUE_ID", fireHistoryEntryEntity.getIssueId()),
                    new DBParam("FIRE_HISTORY_ENTRY_ENTITY_ID", fireHistoryEntryEntity.getID())
            };
            ao.create(CreatedIssueEntity.class, params);

        };
        entityMigrator.migrateEntities(FireHistoryEntryV2Entity.class, ao, fireHistoryEntryV2EntityConsumer);
    }

    private void migrateTriggerEntities(ActiveObjects ao)
    {
        EntityMigrator<TriggerV3Entity> entityMigrator = new EntityMigrator<>();
        BiConsumer<TriggerV3Entity, ActiveObjects> triggerV3EntityConsumer = (triggerV3Entity, activeObjects) ->
        {
            // valueOf matches by constant name, so the new enum must have a constant with the same
            // name as the old one; otherwise it throws IllegalArgumentException and the upgrade
            // stops.
            TriggerEntity.TriggerType triggerType = TriggerEntity.TriggerType.valueOf(triggerV3Entity.getTriggerType().name());
            // A null old interval type stays null instead of being mapped.
            TriggerEntity.IntervalType intervalType = null;
            TriggerV3Entity.IntervalType triggerV3IntervalType = triggerV3Entity.getIntervalType();
            if (triggerV3IntervalType != null)
            {
                intervalType = TriggerEntity.IntervalType.valueOf(triggerV3IntervalType.name());
            }

            String timeZoneId = triggerV3Entity.getTimeZoneId();
            // A null, empty or whitespace-only zone ID is replaced by the JVM default zone's ID,
            // so every migrated trigger has a zone.
            if (StringUtils.isBlank(timeZoneId))
            {
                timeZoneId = TimeZone.getDefault().getID();
            }

            // The scheduled job column takes the ID of the old trigger's job, so the new trigger
            // points at the same job row.
            DBParam[] triggerParams = {
                    new DBParam("TRIGGER_TYPE", triggerType),
                    new DBParam("CRON_EXPRESSION", triggerV3Entity.getCronExpression()),
                    new DBParam("TIME_ZONE_ID", timeZoneId),
                    new DBParam("INTERVAL_TYPE", intervalType),
                    new DBParam("INTERVAL_DIVIDER", triggerV3Entity.getIntervalDivider()),
                    new DBParam("EXECUTION_DATE", triggerV3Entity.getExecutionDate()),
                    new DBParam("START_DATE", triggerV3Entity.getStartDate()),
                    new DBParam("END_DATE", triggerV3Entity.getEndDate()),
                    new DBParam("WORKFLOW_TRIGGER_ISSUE_TYPE_ID", triggerV3Entity.getWorkflowTriggerIssueTypeId()),
                    new DBParam("EXECUTE_ON_ALL_SOURCE_STATUSES", triggerV3Entity.isExecuteOnAllSourceStatuses()),
                    new DBParam("SOURCE_STATUS_ID", triggerV3Entity.getSourceStatusId()),
                    new DBParam("EXECUTE_ON_ALL_TARGET_STATUSES", triggerV3Entity.isExecuteOnAllTargetStatuses()),
                    new DBParam("TARGET_STATUS_ID", triggerV3Entity.getTargetStatusId()),
                    new DBParam("SCHEDULED_JOB_ID", triggerV3Entity.getScheduledJob().getID())
            };
            ao.create(TriggerEntity.class, triggerParams);
        };
        entityMigrator.migrateEntities(TriggerV3Entity.class, ao, triggerV3EntityConsumer);
    }

    /**
     * Status takes precedence: a FAILED status gives FAILED whatever the action. Otherwise the
     * action decides, e.g. INCREASE_PRIORITY with a non-failed status gives INCREASE_PRIORITY, and
     * an action with no case here gives NOT_AVAILABLE.
     */
    private FireHistoryEntryEntity.ExecutionResult getExecutionResult(FireHistoryEntryV2Entity.ExecutedAction executedAction, FireHistoryEntryV2Entity.ExecutedStatus executedStatus)
    {
        if (executedStatus.equals(FireHistoryEntryV2Entity.ExecutedStatus.FAILED))
        {
            return FireHistoryEntryEntity.ExecutionResult.FAILED;
        }
        switch (executedAction)
        {
            case CREATE_ISSUE:
                return FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE;
            case INCREASE_PRIORITY:
                return FireHistoryEntryEntity.ExecutionResult.INCREASE_PRIORITY;
            case CALENDAR_DAY_OFF:
                return FireHistoryEntryEntity.ExecutionResult.CALENDAR_DAY_OFF;
            case NONE:
                return FireHistoryEntryEntity.ExecutionResult.NONE;
            default:
                return FireHistoryEntryEntity.ExecutionResult.NOT_AVAILABLE;
        }
    }

}
