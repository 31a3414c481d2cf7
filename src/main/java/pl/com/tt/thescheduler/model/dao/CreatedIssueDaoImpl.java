/*
 * Writes and reads created-issue rows that link an issue id to a fire history entry through
 * ActiveObjects. The lookup by issue id returns the first match as an Optional. The project lookup
 * joins each row to its fire history entry so it can filter on that entry's project id.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.CreatedIssueEntity;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Component
public class CreatedIssueDaoImpl implements CreatedIssueDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public CreatedIssueDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CreatedIssueEntity create(Long issueId, Integer fireHistoryEntryId) {
        // The fire history id goes into the foreign-key column that readForProject joins on.
        DBParam[] params = {
                new DBParam("ISSUE_ID", issueId),
                new DBParam("FIRE_HISTORY_ENTRY_ENTITY_ID", fireHistoryEntryId)
        };
        return activeObjects.create(CreatedIssueEntity.class, params);
    }

    @Override
    public Optional<CreatedIssueEntity> readForIssueId(Long issueId) {
        CreatedIssueEntity[] createdIssueEntities = activeObjects.find(CreatedIssueEntity.class,
                Query.select().where("ISSUE_ID = ?", issueId));
        // findFirst gives an empty Optional when nothing matches and ignores any further rows with
        // the same issue id.
        return Arrays.stream(createdIssueEntities).findFirst();
    }

    @Override
    public List<CreatedIssueEntity> readAllWithNotNullIssueId() {
        // Rows whose issue id is null are left out.
        return Arrays.asList(activeObjects.find(CreatedIssueEntity.class,
                Query.select().where("ISSUE_ID IS NOT NULL")));
    }

    @Override
    public List<CreatedIssueEntity> readForProject(Long projectId) {
        // Created issues joined with their fire history entries, restricted to the project
        Query createdIssueQuery = Query.select()
            .alias(CreatedIssueEntity.class, "createdIssue")
            .alias(FireHistoryEntryEntity.class, "fireHistory")

            .join(FireHistoryEntryEntity.class, "createdIssue.FIRE_HISTORY_ENTRY_ENTITY_ID = fireHistory.ID")

            .where("fireHistory.PROJECT_ID = ? AND createdIssue.ISSUE_ID IS NOT NULL", projectId);

        // The aliases let the join condition and the where clause name each table; only
        // CreatedIssueEntity rows are returned, and rows with a null issue id are excluded even
        // inside the project.
        return Arrays.asList(activeObjects.find(CreatedIssueEntity.class, createdIssueQuery));
    }
}
