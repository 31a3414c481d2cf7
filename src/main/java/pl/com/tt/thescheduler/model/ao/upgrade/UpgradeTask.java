/*
 * Active Objects upgrade to model version 1 that moves parameter rows from OldParamEntity to
 * ParamV1Entity. It first brings the schema up to both entity types, then copies every old row
 * through EntityMigrator, then flushes entity caches.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.function.BiConsumer;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ao.previous.OldParamEntity;
import pl.com.tt.thescheduler.model.ao.previous.ParamV1Entity;

public class UpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(UpgradeTask.class);
    private static final ModelVersion modelVersion = ModelVersion.valueOf("1");

    /**
     * Active Objects runs this task when the stored model version is below this value.
     */
    @Override
    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.debug("Starting The Scheduler AO migration task");
        // Creates or alters tables to match both classes, which must happen before any
        // ParamV1Entity row is created below.
        ao.migrate(OldParamEntity.class, ParamV1Entity.class);

        EntityMigrator<OldParamEntity> entityMigrator = new EntityMigrator<>();
        BiConsumer<OldParamEntity, ActiveObjects> oldParamEntityConsumer = (oldParamEntity, activeObjects) -> {
            // Columns are set by raw name. They must match ParamV1Entity's derived column names, or
            // create fails.
            DBParam[] createParamDbParams = new DBParam[]{
                    new DBParam("PARAM_NAME", oldParamEntity.getParamName()),
                    new DBParam("PARAM_VALUE", oldParamEntity.getParamValue()),
                    new DBParam("SCHEDULED_ISSUE_ID", oldParamEntity.getScheduledIssue())
            };
            // Uses the outer ao, the same instance the migrator passes in as activeObjects.
            ao.create(ParamV1Entity.class, createParamDbParams);
        };
        entityMigrator.migrateEntities(OldParamEntity.class, ao, oldParamEntityConsumer);

        log.debug("Flushing all migrated data");
        // Clears values cached in entities after the bulk create.
        ao.flushAll();

        log.debug("Finished The Scheduler AO migration task");
    }

}
