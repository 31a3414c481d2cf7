/*
 * Copies rows of an older entity type in pages of 1000 ordered by ID, handing each row, with the
 * same ActiveObjects instance, to a caller-supplied consumer that writes its replacement.
 */
package pl.com.tt.thescheduler.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.function.BiConsumer;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMigrator<T extends Entity> {

    private static final Logger log = LoggerFactory.getLogger(EntityMigrator.class);
    private static final int LOAD_RECORDS_LIMIT = 1000;

    public void migrateEntities(Class<T> entityPrevClass, ActiveObjects activeObjects,
                                BiConsumer<T, ActiveObjects> migrateRowConsumer) {
        log.debug("Migration {} begins", entityPrevClass.getSimpleName());
        // The total is counted once up front and fixes the number of pages: 2500 rows give offsets
        // 0, 1000 and 2000, which is three queries.
        int rowsCount = activeObjects.count(entityPrevClass);
        log.debug("{} {} entities to migrate", entityPrevClass.getSimpleName(), rowsCount);
        for (int i = 0; i < rowsCount; i += LOAD_RECORDS_LIMIT) {
            // Ordering by ID keeps pages stable, so offset paging neither repeats nor skips rows.
            T[] oldEntities = activeObjects.find(entityPrevClass, Query.select()
                    .order("ID").offset(i).limit(LOAD_RECORDS_LIMIT));
            Arrays.stream(oldEntities)
                    .forEach(oldEntity -> migrateRowConsumer.accept(oldEntity, activeObjects));
            log.debug("Migrated {} {} entities", i, entityPrevClass.getSimpleName());
        }
        log.debug("Migration {} completed", entityPrevClass.getSimpleName());
    }

}
