/*
 * Declares storage for the sharing settings of scheduled jobs: a share attached to one job, a
 * default share per project and one global default. Methods return entities, except
 * readScheduledIssueShareModel, which returns the model. Default lookups return Optional, so a
 * missing default is an empty value rather than null. With @Transactional, each call runs in one
 * transaction.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Optional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;

@Transactional
public interface ScheduledJobShareDao {
    ScheduledJobShareEntity createScheduledIssueShare(ScheduledJobShare scheduledJobShare, Integer scheduledJobId);

    ScheduledJobShareEntity updateScheduledIssueShare(Integer id, ScheduledJobShare scheduledJobShare);

    ScheduledJobShareEntity readScheduledIssueShare(Integer id);

    ScheduledJobShare readScheduledIssueShareModel(Integer id);

    ScheduledJobShareEntity read(Integer id);

    void delete(Integer id);

    void delete(ScheduledJobShareEntity scheduledJobShareEntity);

    /**
     * Deletes a whole array of share entities in one call.
     */
    void delete(RawEntity<?>[] prevShareEntities);

    ScheduledJobShareEntity createProjectDefaultSJShare(Long projectId, ScheduledJobShare scheduledJobShare);

    Optional<ScheduledJobShareEntity> readProjectDefaultSJShare(Long projectId);

    ScheduledJobShareEntity updateProjectDefaultSJShare(Long projectId, ScheduledJobShare share);

    ScheduledJobShareEntity createGlobalDefaultSJShare(ScheduledJobShare share);

    Optional<ScheduledJobShareEntity> readGlobalDefaultSJShare();

    ScheduledJobShareEntity updateGlobalDefaultSJShare(ScheduledJobShare share);
}
