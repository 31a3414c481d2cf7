/*
 * Stores and queries TriggerEntity rows through Active Objects, translating a Trigger model into
 * column values on create and returning raw entities on reads. Workflow lookups join each trigger
 * to its scheduled job so one query can filter by project and by transition. Delete by id reads
 * the entity first and then delegates to the entity overload. The two flag setters share one
 * read-modify-save pattern and differ only in the value written. The Active Objects handle is the
 * only state and is injected once.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Component
public class TriggerDaoImpl implements TriggerDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public TriggerDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Builds one DBParam per column and inserts the row in a single create call, so the column
     * names here must match those mapped by TriggerEntity. trigger.getTimeZone() is dereferenced
     * for its ID, so a trigger without a time zone throws NullPointerException before anything is
     * written. The created entity is not returned to the caller.
     */
    @Override
    public void createTrigger(Trigger trigger, Integer scheduledJobId) {
        DBParam[] createTriggerDbTriggers = new DBParam[]{
                new DBParam("TRIGGER_TYPE", trigger.getTriggerType()),
                new DBParam("CRON_EXPRESSION", trigger.getCronExpression()),
                new DBParam("TIME_ZONE_ID", trigger.getTimeZone().getID()),
                new DBParam("INTERVAL_TYPE", trigger.getIntervalType()),
                new DBParam("INTERVAL_DIVIDER", trigger.getIntervalDivider()),
                new DBParam("EXECUTION_DATE", trigger.getExecutionDate()),
                new DBParam("START_DATE", trigger.getStartDate()),
                new DBParam("END_DATE", trigger.getEndDate()),
                new DBParam("WORKFLOW_TRIGGER_ISSUE_TYPE_ID", trigger.getWorkflowTriggerIssueTypeId()),
                new DBParam("EXECUTE_ON_ALL_SOURCE_STATUSES", trigger.getExecuteOnAllSourceStatuses()),
                new DBParam("SOURCE_STATUS_ID", trigger.getSourceStatusId()),
                new DBParam("EXECUTE_ON_ALL_TARGET_STATUSES", trigger.getExecuteOnAllTargetStatuses()),
                new DBParam("TARGET_STATUS_ID", trigger.getTargetStatusId()),
                new DBParam("SKIP_NEXT_EXECUTION", trigger.isSkipScheduledExecutionAfterManual()),
                new DBParam("RECENT_MANUAL_EXECUTION_SJ", trigger.isRecentManualExecutionSj()),
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId)
        };
        activeObjects.create(TriggerEntity.class, createTriggerDbTriggers);
    }

    @Override
    public TriggerEntity[] readAllForScheduledJob(Integer scheduledJobId) {
        // Returns every trigger whose foreign key equals scheduledJobId, or an empty array when
        // the job has none.
        return activeObjects.find(TriggerEntity.class, Query.select()
                .where("SCHEDULED_JOB_ID = ?", scheduledJobId));
    }

    /**
     * Finds workflow triggers that fire for one transition in one project and issue type. Source
     * and target are matched the same way: either the exact status id or the matching all-statuses
     * flag being TRUE. For example, a transition from status 1 to status 5 matches a trigger with
     * SOURCE_STATUS_ID 1 and EXECUTE_ON_ALL_TARGET_STATUSES true, whatever its TARGET_STATUS_ID
     * holds.
     */
    @Override
    public TriggerEntity[] readWorkflowTriggers(Long projectId, String issueTypeId, String sourceStatusId, String targetStatusId) {
        Query query = Query.select()
                .alias(ScheduledJobEntity.class, "scheduledJob")
                .alias(TriggerEntity.class, "trig")
                .join(ScheduledJobEntity.class, "scheduledJob.ID = trig.SCHEDULED_JOB_ID")
                .where("trig.TRIGGER_TYPE = ? AND scheduledJob.PROJECT_ID = ? AND trig." +
                                "WORKFLOW_TRIGGER_ISSUE_TYPE_ID = ? AND (trig.SOURCE_STATUS_ID = ? OR trig." +
                                "EXECUTE_ON_ALL_SOURCE_STATUSES = ?) AND (trig.TARGET_STATUS_ID = ? OR trig." +
                                "EXECUTE_ON_ALL_TARGET_STATUSES = ?)",
                        TriggerEntity.TriggerType.WORKFLOW, projectId, issueTypeId, sourceStatusId, Boolean.TRUE, targetStatusId, Boolean.TRUE
                );
        // Bind values are positional, so their order in the argument list must follow the order of
        // the placeholders in the where clause.
        return activeObjects.find(TriggerEntity.class, query);
    }

    @Override
    public TriggerEntity read(Integer id) {
        return activeObjects.get(TriggerEntity.class, id);
    }

    @Override
    public void delete(Integer id) {
        // Looks the trigger up by primary key before deleting, so the entity overload below does
        // the actual removal.
        delete(read(id));
    }

    @Override
    public void delete(TriggerEntity entity) {
        activeObjects.delete(entity);
    }

    @Override
    public void delete(RawEntity<?>[] entities) {
        activeObjects.delete(entities);
    }

    /**
     * Reads the stored trigger by the model's id; when no row has that id the call does nothing
     * and raises no error.
     */
    @Override
    public void setRecentExecutionSJAsManual(Trigger trigger) {
        TriggerEntity triggerEntity = activeObjects.get(TriggerEntity.class, trigger.getId());
        if (triggerEntity != null) {
            triggerEntity.setRecentManualExecutionSj(true);
            triggerEntity.save();
        }
    }

    /**
     * Mirrors setRecentExecutionSJAsManual but writes false; the save call is what persists the
     * change.
     */
    @Override
    public void setRecentExecutionSJAsNotManual(Trigger trigger) {
        TriggerEntity triggerEntity = activeObjects.get(TriggerEntity.class, trigger.getId());
        if (triggerEntity != null) {
            triggerEntity.setRecentManualExecutionSj(false);
            triggerEntity.save();
        }
    }

}
