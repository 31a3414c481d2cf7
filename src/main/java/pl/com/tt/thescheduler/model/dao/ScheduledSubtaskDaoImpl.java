/*
 * Stores and maintains scheduled subtask rows through Active Objects, turning a ScheduledSubtask
 * model into column values for inserts and into setter calls for updates. Both insert paths write
 * the same columns, except that clone always leaves LAST_REAL_ISSUE_ID null while create copies it
 * from the model. The initial status is kept as its id string, taken from getInitialStatusIdParam
 * in every write path. Deletion by id or by model goes through a lookup that throws when the row
 * is missing, while deleteAll passes every row to the private delete, which skips null.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;

@Component
public class ScheduledSubtaskDaoImpl implements ScheduledSubtaskDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public ScheduledSubtaskDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public ScheduledSubtaskEntity clone(ScheduledSubtask si, Integer scheduledJobId) {

        String initialStatusIdParam = getInitialStatusIdParam(si.getInitialStatus());

        // LAST_REAL_ISSUE_ID is set to null, so the new row starts with no last real issue id,
        // whatever the model held.
        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId),
                new DBParam("INCREASE_PRIORITY", si.isIncreasePriority()),
                new DBParam("CREATE_WHEN_RESOLUTION", si.getCreateWhenResolution()),
                new DBParam("CREATE_WHEN_MAX_VALUE", si.getCreateWhenPriorityHasMaxValue()),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId()),
                new DBParam("PARENT_ID", si.getParentIssueId()),
                new DBParam("CREATE_LINKED_TYPE", si.getCreateLinked()),
                new DBParam("ISSUE_LINK_TYPE_ID", si.getIssueLinkTypeId()),
                new DBParam("LAST_REAL_ISSUE_ID", null),
                new DBParam("INITIAL_ISSUE_STATUS_ID", initialStatusIdParam)
        };

        return activeObjects.create(ScheduledSubtaskEntity.class, createScheduledIssueDbParams);
    }

    @Override
    public ScheduledSubtaskEntity create(ScheduledSubtask si, Integer scheduledJobId) {

        String initialStatusIdParam = getInitialStatusIdParam(si.getInitialStatus());

        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId),
                new DBParam("INCREASE_PRIORITY", si.isIncreasePriority()),
                new DBParam("CREATE_WHEN_RESOLUTION", si.getCreateWhenResolution()),
                new DBParam("CREATE_WHEN_MAX_VALUE", si.getCreateWhenPriorityHasMaxValue()),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId()),
                new DBParam("PARENT_ID", si.getParentIssueId()),
                new DBParam("CREATE_LINKED_TYPE", si.getCreateLinked()),
                new DBParam("ISSUE_LINK_TYPE_ID", si.getIssueLinkTypeId()),
                new DBParam("LAST_REAL_ISSUE_ID", si.getLastRealIssueId()),
                new DBParam("INITIAL_ISSUE_STATUS_ID", initialStatusIdParam)
        };

        return activeObjects.create(ScheduledSubtaskEntity.class, createScheduledIssueDbParams);
    }

    @Override
    public ScheduledSubtaskEntity update(ScheduledSubtask si) {
        Integer id = si.getId();
        // Returns null without writing when no row has the model's id; otherwise every column
        // except SCHEDULED_JOB_ID is overwritten from the model and saved once at the end.
        ScheduledSubtaskEntity scheduledSubtaskEntity = activeObjects.get(ScheduledSubtaskEntity.class, id);

        if (scheduledSubtaskEntity != null) {
            String initialStatusIdParam = getInitialStatusIdParam(si.getInitialStatus());

            scheduledSubtaskEntity.setIssueTypeId(si.getIssueTypeId());
            scheduledSubtaskEntity.setParentId(si.getParentIssueId());
            scheduledSubtaskEntity.setIncreasePriority(si.isIncreasePriority());
            scheduledSubtaskEntity.setCreateWhenResolution(si.getCreateWhenResolution());
            scheduledSubtaskEntity.setCreateWhenMaxValue(si.getCreateWhenPriorityHasMaxValue());
            scheduledSubtaskEntity.setCreateLinkedType(si.getCreateLinked());
            scheduledSubtaskEntity.setIssueLinkTypeId(si.getIssueLinkTypeId());
            scheduledSubtaskEntity.setLastRealIssueId(si.getLastRealIssueId());
            scheduledSubtaskEntity.setInitialIssueStatusId(initialStatusIdParam);

            scheduledSubtaskEntity.save();
        }

        return scheduledSubtaskEntity;
    }

    @Override
    public ScheduledSubtaskEntity read(Integer id) {
        return activeObjects.get(ScheduledSubtaskEntity.class, id);
    }

    @Override
    public ScheduledSubtaskEntity readForScheduledJob(Integer scheduledJobId) {

        // The query has no limit, so all rows for the job are loaded and only the first is
        // returned; null covers both a null array and an empty one.
        Query query = Query.select().where("SCHEDULED_JOB_ID = ?", scheduledJobId);

        ScheduledSubtaskEntity[] entities = activeObjects.find(ScheduledSubtaskEntity.class, query);

        if (entities != null && entities.length > 0) {
            return entities[0];
        }

        return null;

    }

    @Override
    public List<ScheduledSubtaskEntity> readAll() {
        // Arrays.asList gives a fixed-size list backed by the found array, so callers cannot add
        // or remove elements.
        return Arrays.asList(activeObjects.find(ScheduledSubtaskEntity.class));
    }

    /**
     * Skips null, so passing no entity deletes nothing.
     */
    private void delete(ScheduledSubtaskEntity scheduledSubtaskEntity) {
        if (scheduledSubtaskEntity != null) {
            activeObjects.delete(new RawEntity[]{scheduledSubtaskEntity});
        }
    }

    @Override
    public void delete(Integer id) throws ActiveObjectsException {
        ScheduledSubtaskEntity scheduledSubtaskEntity = activeObjects.get(ScheduledSubtaskEntity.class, id);

        // A missing row is reported as an ActiveObjectsException; delete(ScheduledSubtask) goes
        // through here too, so a model whose id has no row also throws.
        if (scheduledSubtaskEntity == null) {
            throw new ActiveObjectsException("Scheduled issue with id " + id + " doesn't exist.");
        }

        delete(scheduledSubtaskEntity);
    }

    @Override
    public void delete(ScheduledSubtask si) {
        Integer id = si.getId();
        delete(id);
    }

    @Override
    public void deleteAll() {
        // A single find loads every row, then each row is deleted with its own call instead of in
        // one bulk delete.
        ScheduledSubtaskEntity[] scheduledIssueEntities = activeObjects.find(ScheduledSubtaskEntity.class);

        for (ScheduledSubtaskEntity scheduledSubtaskEntity : scheduledIssueEntities) {
            delete(scheduledSubtaskEntity);
        }
    }

    /**
     * Get status column value for jira issue
     *
     * @return status id or null if status is null
     */
    private String getInitialStatusIdParam(Status status) {
        return status != null ? status.getId() : null;
    }

}
