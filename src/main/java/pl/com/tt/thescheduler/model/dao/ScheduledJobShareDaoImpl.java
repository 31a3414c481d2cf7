/*
 * Stores share settings rows, each holding EVERYONE and LEAD flags and a SHARE_TYPE that sets the
 * row's scope: JOB rows are tied to a SCHEDULED_JOB_ID, PROJECT rows to a PROJECT_ID, and the
 * GLOBAL row to neither. Each scope has a create method that builds the column values from a
 * ScheduledJobShare model, and a read that returns the first matching row. Each scope also has an
 * update that reads first, then either changes the flags in place and saves or falls back to
 * create. Calling the update methods instead of create stops repeat saves from adding more rows
 * for the same scope.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;

@Component
public class ScheduledJobShareDaoImpl implements ScheduledJobShareDao {

    /**
     * Injected Active Objects service through which every read, write and delete in this class
     * goes.
     */
    private final ActiveObjects activeObjects;

    @Autowired
    public ScheduledJobShareDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public ScheduledJobShareEntity createScheduledIssueShare(ScheduledJobShare sharedSI, Integer scheduledJobId) {
        // The row gets the JOB share type so that readScheduledIssueShare, which filters on that
        // type, can find it later.
        DBParam[] createSharedSIDbParams = new DBParam[]{
                new DBParam("EVERYONE", sharedSI.isEveryone()),
                new DBParam("LEAD", sharedSI.isLead()),
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId),
                new DBParam("SHARE_TYPE", ScheduledJobShareEntity.ShareType.JOB)};

        ScheduledJobShareEntity sharedSIEntity = activeObjects.create(ScheduledJobShareEntity.class,
                createSharedSIDbParams);

        return sharedSIEntity;
    }

    @Override
    public ScheduledJobShareEntity updateScheduledIssueShare(Integer scheduledJobId, ScheduledJobShare sharedSI) {
        // Stays null and is returned as such when scheduledJobId is null; in that case no query or
        // write happens.
        ScheduledJobShareEntity scheduledJobShareEntity = null;

        if (scheduledJobId != null) {
            // Reads first so an existing JOB row is changed in place and a new one is created only
            // when none exists; e.g. the first save for job 7 inserts a row, and a second save for
            // job 7 only changes its flags.
            scheduledJobShareEntity = readScheduledIssueShare(scheduledJobId);
            if (scheduledJobShareEntity != null) {
                scheduledJobShareEntity.setEveryone(sharedSI.isEveryone());
                scheduledJobShareEntity.setLead(sharedSI.isLead());
                scheduledJobShareEntity.save();
            } else {
                scheduledJobShareEntity = createScheduledIssueShare(sharedSI, scheduledJobId);
            }
        }

        return scheduledJobShareEntity;
    }

    @Override
    public ScheduledJobShareEntity readScheduledIssueShare(Integer scheduledJobId) {

        // Both conditions are needed because PROJECT and GLOBAL rows live in the same table; there
        // is no limit, so all matches are loaded and only the first is returned, or null when none
        // match.
        Query query = Query.select().where("SHARE_TYPE = ? AND SCHEDULED_JOB_ID = ?",
                ScheduledJobShareEntity.ShareType.JOB, scheduledJobId);

        ScheduledJobShareEntity[] entity = activeObjects.find(ScheduledJobShareEntity.class, query);

        if (entity.length == 0) {
            return null;
        }

        return entity[0];

    }

    @Override
    public ScheduledJobShare readScheduledIssueShareModel(Integer scheduledJobId) {

        // Matches on SCHEDULED_JOB_ID alone and never returns null: with no match it returns a
        // newly constructed ScheduledJobShare instead of one built from a row.
        Query query = Query.select().where("SCHEDULED_JOB_ID = ?", scheduledJobId);

        ScheduledJobShareEntity[] entity = activeObjects.find(ScheduledJobShareEntity.class, query);

        if (entity.length == 0) {
            return new ScheduledJobShare();
        }

        return new ScheduledJobShare(entity[0]);

    }

    @Override
    public ScheduledJobShareEntity read(Integer triggerId) {
        return activeObjects.get(ScheduledJobShareEntity.class, triggerId);
    }

    @Override
    public void delete(Integer triggerId) {
        // Looks the row up with read, then passes the result to the entity delete.
        delete(read(triggerId));
    }

    @Override
    public void delete(ScheduledJobShareEntity issueEntity) {
        activeObjects.delete(issueEntity);
    }


    @Override
    public void delete(RawEntity<?>[] res) {
        activeObjects.delete(res);
    }


    @Override
    public ScheduledJobShareEntity createProjectDefaultSJShare(Long projectId, ScheduledJobShare sharedSI) {
        DBParam[] createSharedSIDbParams = new DBParam[]{
                new DBParam("EVERYONE", sharedSI.isEveryone()),
                new DBParam("LEAD", sharedSI.isLead()),
                new DBParam("PROJECT_ID", projectId),
                new DBParam("SHARE_TYPE",
                        ScheduledJobShareEntity.ShareType.PROJECT)};

        return activeObjects.create(ScheduledJobShareEntity.class, createSharedSIDbParams);
    }

    @Override
    public Optional<ScheduledJobShareEntity> readProjectDefaultSJShare(Long projectId) {
        // limit(1) fetches at most one PROJECT row for the project; an empty Optional means the
        // project has no such row yet.
        Query query = Query.select()
                .where("SHARE_TYPE = ? AND PROJECT_ID = ?",
                        ScheduledJobShareEntity.ShareType.PROJECT, projectId)
                .limit(1);

        ScheduledJobShareEntity[] entity = activeObjects.find(ScheduledJobShareEntity.class, query);

        if (entity.length == 0) {
            return Optional.empty();
        }

        return Optional.of(entity[0]);
    }

    @Override
    public ScheduledJobShareEntity updateProjectDefaultSJShare(Long projectId, ScheduledJobShare jobShare) {
        // Same read-then-save-or-create pattern as the job update, keyed by projectId.
        Optional<ScheduledJobShareEntity> shareEntityOpt = readProjectDefaultSJShare(projectId);
        ScheduledJobShareEntity shareEntity;

        if (shareEntityOpt.isPresent()) {
            shareEntity = shareEntityOpt.get();
            shareEntity.setEveryone(jobShare.isEveryone());
            shareEntity.setLead(jobShare.isLead());
            shareEntity.save();
        } else {
            shareEntity = createProjectDefaultSJShare(projectId, jobShare);
        }

        return shareEntity;
    }

    @Override
    public ScheduledJobShareEntity createGlobalDefaultSJShare(ScheduledJobShare sharedSI) {
        DBParam[] createSharedSIDbParams = new DBParam[]{
                new DBParam("EVERYONE", sharedSI.isEveryone()),
                new DBParam("LEAD", sharedSI.isLead()),
                new DBParam("SHARE_TYPE", ScheduledJobShareEntity.ShareType.GLOBAL)};

        return activeObjects.create(ScheduledJobShareEntity.class, createSharedSIDbParams);
    }

    @Override
    public Optional<ScheduledJobShareEntity> readGlobalDefaultSJShare() {
        // The GLOBAL row is matched by share type alone, so any GLOBAL row qualifies and limit(1)
        // keeps only the first.
        Query query = Query.select()
                .where("SHARE_TYPE = ?", ScheduledJobShareEntity.ShareType.GLOBAL)
                .limit(1);

        ScheduledJobShareEntity[] entity = activeObjects.find(ScheduledJobShareEntity.class, query);

        if (entity.length == 0) {
            return Optional.empty();
        }

        return Optional.of(entity[0]);
    }

    @Override
    public ScheduledJobShareEntity updateGlobalDefaultSJShare(ScheduledJobShare defaultShare) {
        ScheduledJobShareEntity shareEntity;

        // Reads before writing, so the first call creates the GLOBAL row and later calls that find
        // it only update its EVERYONE and LEAD flags.
        Optional<ScheduledJobShareEntity> shareEntityOpt = readGlobalDefaultSJShare();

        if (shareEntityOpt.isPresent()) {
            shareEntity = shareEntityOpt.get();
            shareEntity.setEveryone(defaultShare.isEveryone());
            shareEntity.setLead(defaultShare.isLead());
            shareEntity.save();
        } else {
            shareEntity = createGlobalDefaultSJShare(defaultShare);
        }

        return shareEntity;
    }
}
