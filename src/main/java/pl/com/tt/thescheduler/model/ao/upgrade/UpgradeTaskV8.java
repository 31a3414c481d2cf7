/*
 * Upgrades stored data to model version 8 by bringing the ScheduledJobShareEntity table in line
 * with the current entity, then marking the existing share rows as job shares through an
 * EntityMigrator callback, after which cached entity data is flushed.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;

/**
 * Migrate data to every AO entity corresponds with refactored changes for ScheduledJobShareEntity
 */
public class UpgradeTaskV8 implements ActiveObjectsUpgradeTask
{
    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskV8.class);
    private final static ModelVersion modelVersion = ModelVersion.valueOf("8");

    @Override
    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.debug("Starting The Scheduler AO migration task v8");
        // The schema must match the current entity before the callback sets the share type on
        // existing rows.
        ao.migrate(ScheduledJobShareEntity.class);
        migrateSJShareEntity(ao);

        log.debug("Flushing all migrated data");
        ao.flushAll();
        log.debug("Finished The Scheduler AO migration task v8");
    }

    private void migrateSJShareEntity(ActiveObjects ao)
    {
        EntityMigrator<ScheduledJobShareEntity> entityMigrator = new EntityMigrator<>();
        BiConsumer<ScheduledJobShareEntity, ActiveObjects> scheduledJobShareEntityConsumer = (scheduledJobShareEntity, activeObjects) ->
        {
            // Rows that existed before this version get ShareType JOB; save is needed because the
            // setter alone changes only the entity in memory.
            scheduledJobShareEntity.setShareType(ScheduledJobShareEntity.ShareType.JOB);
            scheduledJobShareEntity.save();
        };
        entityMigrator.migrateEntities(ScheduledJobShareEntity.class, ao, scheduledJobShareEntityConsumer);
    }
}
