/*
 * Stores the scheduled-issue settings that belong to a scheduled job in ActiveObjects, mapping the
 * ScheduledIssue model onto ScheduledIssueEntity rows. Create and clone insert a row from named
 * column parameters. Update loads the row by the model's id, copies the fields across and saves.
 * Reads look a row up by primary key or by job id. Deletes remove the row's field and param
 * entities before the row itself.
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

import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ao.FieldEntity;
import pl.com.tt.thescheduler.model.ao.ParamEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;

@Component
public class ScheduledIssueDaoImpl implements ScheduledIssueDao {

    /**
     * The only state in the class; every query and write goes through this injected service.
     */
    private final ActiveObjects activeObjects;

    @Autowired
    public ScheduledIssueDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Inserts a new row for the given job from the model's settings, ignoring the model's own id.
     * Unlike create, LAST_REAL_ISSUE_ID is written as null, so the copy starts with no record of a
     * previously created issue.
     */
    @Override
    public ScheduledIssueEntity clone(ScheduledIssue si, Integer scheduledJobId) {

        // The initial status is stored by its id; a model with no status gives a null column.
        String initialStatusId = si.getInitialStatus() != null ? si.getInitialStatus().getId() : null;
        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId),
                new DBParam("INCREASE_PRIORITY", si.isIncreasePriority()),
                new DBParam("CREATE_WHEN_RESOLUTION", si.getCreateWhenResolution()),
                new DBParam("CREATE_WHEN_MAX_VALUE", si.getCreateWhenPriorityHasMaxValue()),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId()),
                new DBParam("CREATE_LINKED_TYPE", si.getCreateLinked()),
                new DBParam("ISSUE_LINK_TYPE_ID", si.getIssueLinkTypeId()),
                new DBParam("LAST_REAL_ISSUE_ID", null),
                new DBParam("INITIAL_ISSUE_STATUS_ID", initialStatusId)};

        return activeObjects.create(ScheduledIssueEntity.class, createScheduledIssueDbParams);
    }

    /**
     * Inserts a row for the given job, copying the model's lastRealIssueId as well. Each DBParam
     * name must match a column of ScheduledIssueEntity.
     */
    @Override
    public ScheduledIssueEntity create(ScheduledIssue si, Integer scheduledJobId) {
        String initialStatusId = si.getInitialStatus() != null ? si.getInitialStatus().getId() : null;
        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId),
                new DBParam("INCREASE_PRIORITY", si.isIncreasePriority()),
                new DBParam("CREATE_WHEN_RESOLUTION", si.getCreateWhenResolution()),
                new DBParam("CREATE_WHEN_MAX_VALUE", si.getCreateWhenPriorityHasMaxValue()),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId()),
                new DBParam("CREATE_LINKED_TYPE", si.getCreateLinked()),
                new DBParam("ISSUE_LINK_TYPE_ID", si.getIssueLinkTypeId()),
                new DBParam("LAST_REAL_ISSUE_ID", si.getLastRealIssueId()),
                new DBParam("INITIAL_ISSUE_STATUS_ID", initialStatusId)
        };
        return activeObjects.create(ScheduledIssueEntity.class, createScheduledIssueDbParams);
    }

    /**
     * Returns null when no row has the model's id; otherwise overwrites the fields and returns the
     * saved entity. Setter changes reach the database only through the save() call below.
     */
    @Override
    public ScheduledIssueEntity update(ScheduledIssue si) {
        Integer id = si.getId();
        ScheduledIssueEntity scheduledScheduledIssueEntity = activeObjects.get(ScheduledIssueEntity.class, id);
        if (scheduledScheduledIssueEntity != null) {
            scheduledScheduledIssueEntity.setIssueTypeId(si.getIssueTypeId());
            scheduledScheduledIssueEntity.setIncreasePriority(si.isIncreasePriority());
            scheduledScheduledIssueEntity.setCreateWhenResolution(si.getCreateWhenResolution());
            scheduledScheduledIssueEntity.setCreateWhenMaxValue(si.getCreateWhenPriorityHasMaxValue());
            scheduledScheduledIssueEntity.setCreateLinkedType(si.getCreateLinked());
            scheduledScheduledIssueEntity.setIssueLinkTypeId(si.getIssueLinkTypeId());
            scheduledScheduledIssueEntity.setLastRealIssueId(si.getLastRealIssueId());
            // A null initial status leaves the stored status id unchanged instead of clearing it,
            // whereas create writes null in that case.
            Status initialStatus = si.getInitialStatus();
            if (initialStatus != null) {
                scheduledScheduledIssueEntity.setInitialIssueStatusId(initialStatus.getId());
            }

            scheduledScheduledIssueEntity.save();
            return scheduledScheduledIssueEntity;
        }
        return null;
    }

    @Override
    public ScheduledIssueEntity read(Integer id) {
        return activeObjects.get(ScheduledIssueEntity.class, id);
    }

    /**
     * Returns the first row matching the job id, or null if there is none; the query sets no
     * order.
     */
    @Override
    public ScheduledIssueEntity readForScheduledJob(Integer scheduledJobId) {
        Query query = Query.select().where("SCHEDULED_JOB_ID = ?", scheduledJobId);
        ScheduledIssueEntity[] scheduledIssueEntity = activeObjects.find(ScheduledIssueEntity.class, query);
        if (scheduledIssueEntity != null && scheduledIssueEntity.length > 0) {
            return scheduledIssueEntity[0];
        }
        return null;
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    @Override
    public List<ScheduledIssueEntity> readAll() {
        return Arrays.asList(activeObjects.find(ScheduledIssueEntity.class));
    }

    /**
     * Null is ignored. The field and param children are deleted first, so their references to this
     * row are gone before the row itself is removed.
     */
    private void delete(ScheduledIssueEntity scheduledScheduledIssueEntity) {
        if (scheduledScheduledIssueEntity != null) {
            FieldEntity[] fieldEntities = scheduledScheduledIssueEntity.getFields();
            ParamEntity[] paramEntities = scheduledScheduledIssueEntity.getParams();
            activeObjects.delete(fieldEntities);
            activeObjects.delete(paramEntities);
            activeObjects.delete(new RawEntity[]{scheduledScheduledIssueEntity});
        }
    }

    /**
     * Throws ActiveObjectsException when no row has the id, whereas update returns null in that
     * case.
     */
    @Override
    public void delete(Integer id) throws ActiveObjectsException {
        ScheduledIssueEntity scheduledScheduledIssueEntity = activeObjects.get(ScheduledIssueEntity.class, id);
        if (scheduledScheduledIssueEntity == null) {
            throw new ActiveObjectsException("Scheduled issue with id " + id + "doesn't exist.");
        }
        delete(scheduledScheduledIssueEntity);
    }

    /**
     * Goes through the id overload, so a model whose row is missing also throws.
     */
    @Override
    public void delete(ScheduledIssue si) {
        Integer id = si.getId();
        delete(id);
    }

    /**
     * Loads every row and deletes each one, with its children, one at a time.
     */
    @Override
    public void deleteAll() {
        ScheduledIssueEntity[] scheduledIssueEntities = activeObjects.find(ScheduledIssueEntity.class);

        for (ScheduledIssueEntity scheduledScheduledIssueEntity : scheduledIssueEntities) {
            delete(scheduledScheduledIssueEntity);
        }
    }
}
