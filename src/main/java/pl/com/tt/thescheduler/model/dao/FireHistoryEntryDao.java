/*
 * Declares transactional operations on fire history entries, which are created for a scheduled job
 * and a user id. It covers lookups by scheduled job, project, issue, execution result and time,
 * along with counting and replacing executor user keys. Most reads return arrays, and several take
 * an int parameter bounding how many entries come back.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Transactional
public interface FireHistoryEntryDao {

    FireHistoryEntryEntity create(FireHistoryEntry fireHistoryEntry, Integer scheduledJobID, Long applicationUserID);

    FireHistoryEntryEntity[] readAllOrderedByFireTimeDescending(int limit);

    FireHistoryEntryEntity[] readAllSinceDateOrderedByFireTimeDescending(Timestamp date, int limit);

    FireHistoryEntryEntity read(Integer fireHistoryEntryID);

    FireHistoryEntryEntity[] readAllForScheduledJob(Integer scheduledJobID);

    FireHistoryEntryEntity[] readAllForScheduledJob(Integer scheduledJobID, int limit);

    FireHistoryEntryEntity[] readAllForScheduledJobFromDate(Integer scheduledJobID, Timestamp date, int limit);

    FireHistoryEntryEntity[] readAllForProject(Long projectId);

    FireHistoryEntryEntity[] readAllForProjectOrderedByFireTimeDescending(Long projectId);

    FireHistoryEntryEntity[] readAllForProjectSinceDateOrderedByFireTimeDescending(Long projectId, Timestamp date);

    /**
     * Declared to return an Optional, so no match is expressed as an empty Optional rather than
     * null.
     */
    Optional<FireHistoryEntryEntity> readForIssue(Long issueId);

    FireHistoryEntryEntity[] readWithNotNullIssueIdForProject(Long projectId);

    FireHistoryEntryEntity[] readAllByExecutionResult(int limit, FireHistoryEntryEntity.ExecutionResult executionResult);

    FireHistoryEntryEntity[] readByExecutionResultSinceDateOrderedByFireTimeDescending(Timestamp date, FireHistoryEntryEntity.ExecutionResult executionResult, int limit);

    /**
     * Takes a list of job ids, unlike the single-id variants above.
     */
    FireHistoryEntryEntity[] readAllForScheduledJobs(List<Integer> scheduledJobIds, int size);

    int countUserKeysForExecutors(String userKey);

    List<FireHistoryEntryEntity> replaceExecutorUserKeys(String oldUserKey, String newUserKey);
}
