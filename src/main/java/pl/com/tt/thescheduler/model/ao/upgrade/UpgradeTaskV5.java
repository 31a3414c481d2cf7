/*
 * Upgrades trigger data to model version 5 by copying every TriggerV2Entity row into the
 * TriggerV3Entity table, which adds a trigger type. upgrade first makes sure both tables exist. It
 * then gives EntityMigrator a consumer that creates one V3 row per V2 row, with type CRON and the
 * same cron expression, dates and job. Finally it flushes.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.function.BiConsumer;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ao.previous.TriggerV2Entity;
import pl.com.tt.thescheduler.model.ao.previous.TriggerV3Entity;

public class UpgradeTaskV5 implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskV5.class);

    private static final ModelVersion modelVersion = ModelVersion.valueOf("5");

    @Override
    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    /**
     * Copy each existing trigger into the new trigger table
     * with the trigger type set to CRON
     */
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // Runs only when the stored version is known and below 5; a null currentVersion, or one
        // already at 5 or later, skips the whole copy.
        if (currentVersion != null && currentVersion.isOlderThan(modelVersion)) {
            log.debug("Starting The Scheduler AO migration task v5");

            ao.migrate(
                    TriggerV2Entity.class,
                    TriggerV3Entity.class
            );

            EntityMigrator<TriggerV2Entity>entityMigrator = new EntityMigrator<>();

            // The copy keeps the job reference from getScheduledJob, so the new trigger stays
            // attached to the same job; the V2 row is neither changed nor deleted here.
            BiConsumer<TriggerV2Entity, ActiveObjects> triggerV2EntityConsumer = (triggerV2Entity, activeObjects) -> {

                DBParam[] triggerParams = {
                        new DBParam("TRIGGER_TYPE", TriggerV3Entity.TriggerType.CRON),
                        new DBParam("CRON_EXPRESSION", (triggerV2Entity.getCronExpression())),
                        new DBParam("START_DATE", (triggerV2Entity.getStartDate())),
                        new DBParam("END_DATE", (triggerV2Entity.getEndDate())),
                        new DBParam("SCHEDULED_JOB_ID", (triggerV2Entity.getScheduledJob()))
                };

                ao.create(TriggerV3Entity.class, triggerParams);
            };

            entityMigrator.migrateEntities(TriggerV2Entity.class, ao, triggerV2EntityConsumer);

            log.debug("Flushing all migrated data");

            ao.flushAll();

            log.debug("Finished The Scheduler AO migration task v5");
        }
    }
}
