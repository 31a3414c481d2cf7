/*
 * Stores SISubtask rows through ActiveObjects, linking each row to its parent through PARENT_ID.
 * clone writes the issue type and sequence under a job id passed by the caller. create instead
 * takes the parent from the SISubtask and sets no sequence. update and read work by id, and the
 * public deletes throw ActiveObjectsException when the row is absent.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;

@Component
public class SISubtaskDaoImpl implements SISubtaskDao {
    private static final String CLASSNAME = SISubtaskDaoImpl.class.getName();
    private static final Logger log = Logger.getLogger(CLASSNAME);

    private final ActiveObjects activeObjects;

    @Autowired
    public SISubtaskDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public SISubtaskEntity clone(SISubtask si, Integer scheduledJobId){
        // The parent comes from the argument rather than from si, and the id is not copied, so a
        // new row is inserted under the given job.
        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("PARENT_ID", scheduledJobId),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId()),
                new DBParam("SEQUENCE", si.getSequence())
        };
        return activeObjects.create(SISubtaskEntity.class, createScheduledIssueDbParams);
    }

    @Override
    public SISubtaskEntity create(SISubtask si) {
        // SEQUENCE is not set here, so it stays at the column's default until update writes it.
        DBParam[] createScheduledIssueDbParams = new DBParam[]{
                new DBParam("PARENT_ID", si.getParentSI()),
                new DBParam("ISSUE_TYPE_ID", si.getIssueTypeId())
        };
        return activeObjects.create(SISubtaskEntity.class, createScheduledIssueDbParams);
    }

    @Override
    public SISubtaskEntity update(SISubtask si) {
        Integer id = si.getId();
        SISubtaskEntity siSubtaskEntity = activeObjects.get(SISubtaskEntity.class, id);
        // A missing id returns null and writes nothing.
        if (siSubtaskEntity != null) {
            siSubtaskEntity.setIssueTypeId(si.getIssueTypeId());
            siSubtaskEntity.setSequence(si.getSequence());
            siSubtaskEntity.save();
        }
        return siSubtaskEntity;
    }

    @Override
    public SISubtaskEntity read(Integer id) {
        return activeObjects.get(SISubtaskEntity.class, id);
    }

    @Override
    public List<SISubtaskEntity> readForScheduledJob(Integer scheduledJobId) {
        Query query = Query.select()
                .where("PARENT_ID = ?", scheduledJobId);
        // The find result is wrapped in a fixed-size list, so callers cannot add to it or remove
        // from it.
        return Arrays.asList(activeObjects.find(SISubtaskEntity.class, query));
    }

    /**
     * A private overload, reached by the id-based delete after its existence check.
     */
    private void delete(SISubtaskEntity siSubtaskEntity) {
        if (siSubtaskEntity != null) {
            activeObjects.delete(siSubtaskEntity);
        }
    }

    @Override
    public void delete(Integer id) throws ActiveObjectsException {
        SISubtaskEntity siSubtaskEntity = activeObjects.get(SISubtaskEntity.class, id);
        if (siSubtaskEntity == null) {
            throw new ActiveObjectsException("Scheduled issue with id " + id + "doesn't exist.");
        }

        delete(siSubtaskEntity);
    }

    @Override
    public void delete(SISubtask si) {
        // Delegates to the id-based delete, so a missing row throws ActiveObjectsException here
        // too.
        Integer id = si.getId();
        delete(id);
    }
}
