/*
 * Upgrades trigger data to model version 6 by adding the ID of the JVM default time zone to every
 * existing TriggerV3Entity. upgrade updates the trigger table schema, gives EntityMigrator a
 * consumer that sets the zone on each trigger and saves it, and then flushes.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.TimeZone;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ao.previous.TriggerV3Entity;

public class UpgradeTaskV6 implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTaskV6.class);

    private static final ModelVersion modelVersion = ModelVersion.valueOf("6");

    @Override
    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    /**
     * Add default timezone ID to each existing trigger
     */
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.debug("Starting The Scheduler AO migration task v6");

        ao.migrate(
                TriggerV3Entity.class
        );

        EntityMigrator<TriggerV3Entity>entityMigrator = new EntityMigrator<>();

        BiConsumer<TriggerV3Entity, ActiveObjects>triggerV3EntityConsumer = (triggerV3Entity, activeObjects) -> {

            // Every trigger gets the default zone of the JVM running the upgrade, for example UTC.
            // save is needed because the setter alone only changes the entity in memory.
            triggerV3Entity.setTimeZoneId(TimeZone.getDefault().getID());
            triggerV3Entity.save();
        };

        entityMigrator.migrateEntities(TriggerV3Entity.class, ao, triggerV3EntityConsumer);

        log.debug("Flushing all migrated data");

        ao.flushAll();

        log.debug("Finished The Scheduler AO migration task v6");
    }
}
