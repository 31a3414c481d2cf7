/*
 * Records each scheduled-job run and queries that history through ActiveObjects. The create method
 * maps a FireHistoryEntry, plus the job and project ids passed beside it, onto table columns. The
 * read methods filter by scheduled job, project, issue, execution result or a start date; most of
 * them sort newest first on FIRED_AT and cap the row count. replaceExecutorUserKeys moves every
 * row fired by one user key to another. The injected ActiveObjects is the only shared state, and
 * no method depends on another having run first.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Component
public class FireHistoryEntryDaoImpl implements FireHistoryEntryDao {
    /**
     * The only dependency; every query goes straight to it, and nothing is cached between calls.
     */
    private final ActiveObjects activeObjects;

    @Autowired
    public FireHistoryEntryDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public FireHistoryEntryEntity create(FireHistoryEntry fireHistoryEntry, Integer scheduledJobId, Long projectId) {
        // Column names must match the entity's columns; the project and job ids come from the
        // arguments, not from the entry itself.
        DBParam[] createFireHistoryEntryDB = new DBParam[]{
                new DBParam("ISSUE_ID", fireHistoryEntry.getIssueId()),
                new DBParam("FIRED_AT", fireHistoryEntry.getFiredAt()),
                new DBParam("FIRED_BY", fireHistoryEntry.getFiredBy()),
                new DBParam("EXECUTION_TYPE", fireHistoryEntry.getExecutionType()),
                new DBParam("EXECUTION_RESULT", fireHistoryEntry.getExecutionResult()),
                new DBParam("TRANSITION_SOURCE_ISSUE_ID", fireHistoryEntry.getTransitionSourceIssueId()),
                new DBParam("ERROR_MESSAGE", fireHistoryEntry.getErrorMessage()),
                new DBParam("ERROR_STACKTRACE", fireHistoryEntry.getErrorStacktrace()),
                new DBParam("PROJECT_ID", projectId),
                new DBParam("SCHEDULED_JOB_ID", scheduledJobId)
        };

        return activeObjects.create(FireHistoryEntryEntity.class, createFireHistoryEntryDB);
    }

    @Override
    public FireHistoryEntryEntity[] readAllForScheduledJob(Integer scheduledJobId) {
        // No order and no limit, so all rows for the job come back in whatever order the database
        // returns them.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select().where("SCHEDULED_JOB_ID = ?", scheduledJobId)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllForScheduledJob(Integer scheduledJobId, int limit) {
        // Sorting happens before the limit, so a limit of 5 yields the five most recent fires of
        // the job.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("SCHEDULED_JOB_ID = ?", scheduledJobId)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllForScheduledJobFromDate(Integer scheduledJobId, Timestamp startDate, int limit) {
        // The start date is inclusive; a row fired exactly at startDate is returned.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("SCHEDULED_JOB_ID = ? AND FIRED_AT >= ?", scheduledJobId, startDate)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllForProject(Long projectId) {
        // Unordered and unlimited, unlike the project readers below that sort by FIRED_AT.
        FireHistoryEntryEntity[] fireHistoryEntryEntitys = activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select().where("PROJECT_ID = ?", projectId)
        );

        return fireHistoryEntryEntitys;
    }

    @Override
    public FireHistoryEntryEntity[] readAllForProjectOrderedByFireTimeDescending(Long projectId) {
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("PROJECT_ID = ?", projectId)
                        .order("FIRED_AT DESC")
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllForProjectSinceDateOrderedByFireTimeDescending(Long projectId, Timestamp startDate) {
        return activeObjects.find(
            FireHistoryEntryEntity.class,
            Query.select()
                    .where("PROJECT_ID = ? AND FIRED_AT >= ?", projectId, startDate)
                    .order("FIRED_AT DESC")
        );
    }

    @Override
    public Optional<FireHistoryEntryEntity> readForIssue(Long issueId) {
        // The query has no ORDER BY, so when several rows share the issue id, this code does not
        // fix which one comes first.
        FireHistoryEntryEntity[] fireHistoryEntryEntities = activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select().where("ISSUE_ID = ?", issueId)
        );

        // An empty result gives Optional.empty() rather than null.
        return Arrays.stream(fireHistoryEntryEntities).findFirst();
    }

    @Override
    public FireHistoryEntryEntity[] readWithNotNullIssueIdForProject(Long projectId) {
        // Rows without an issue id are excluded, so the result holds only entries tied to an
        // issue.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select().where("PROJECT_ID = ? AND ISSUE_ID IS NOT NULL", projectId)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllByExecutionResult(int limit, FireHistoryEntryEntity.ExecutionResult executionResult) {
        // Not scoped to a job or project; this spans the whole history table.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("EXECUTION_RESULT = ?", executionResult)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readByExecutionResultSinceDateOrderedByFireTimeDescending(Timestamp startDate,
                                                                                              FireHistoryEntryEntity.ExecutionResult executionResult, int limit) {
        // Both conditions must hold; the date bound is inclusive and the newest matching rows are
        // kept up to the limit.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("FIRED_AT >= ? AND EXECUTION_RESULT = ?", startDate, executionResult)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public FireHistoryEntryEntity read(Integer fireHistoryEntryId) {
        return activeObjects.get(FireHistoryEntryEntity.class, fireHistoryEntryId);
    }

    @Override
    public FireHistoryEntryEntity[] readAllOrderedByFireTimeDescending(int limit) {
        // Unfiltered: returns the newest `limit` rows across all jobs and projects.
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public FireHistoryEntryEntity[] readAllSinceDateOrderedByFireTimeDescending(Timestamp startDate, int limit) {
        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("FIRED_AT >= ?", startDate)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    /**
     * The id list is spliced into the SQL text instead of being bound, e.g. [3, 7] becomes
     * "SCHEDULED_JOB_ID IN (3, 7)". An empty list returns an empty array without querying.
     */
    @Override
    public FireHistoryEntryEntity[] readAllForScheduledJobs(List<Integer> scheduledJobIds, int limit) {
        // Without this guard, the empty list would render as "()" and the clause would read
        // "SCHEDULED_JOB_ID IN ()".
        if (scheduledJobIds.isEmpty()) {
            return new FireHistoryEntryEntity[0];
        }
        String scheduledJobsIdsString = getStringRepresentationOfIntegersList(scheduledJobIds);

        return activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select()
                        .where("SCHEDULED_JOB_ID IN " + scheduledJobsIdsString)
                        .order("FIRED_AT DESC")
                        .limit(limit)
        );
    }

    @Override
    public int countUserKeysForExecutors(String userKey) {
        // Counts exact FIRED_BY matches with no limit, using the same filter that
        // replaceExecutorUserKeys loads.
        return activeObjects.count(
                FireHistoryEntryEntity.class,
                Query.select().where("FIRED_BY = ?", userKey)
        );
    }

    @Override
    public List<FireHistoryEntryEntity> replaceExecutorUserKeys(String originalUserKey, String targetUserKey) {
        // Arrays.asList wraps the found array in a fixed-size list, so the returned list holds the
        // same entity objects that are updated below.
        List<FireHistoryEntryEntity> fireHistoryEntryEntities = Arrays.asList(activeObjects.find(
                FireHistoryEntryEntity.class,
                Query.select().where("FIRED_BY = ?", originalUserKey)
        ));
        // Each row is saved separately, one write per matching entry.
        fireHistoryEntryEntities.forEach(fireHistoryEntryEntity -> {
            fireHistoryEntryEntity.setFiredBy(targetUserKey);
            fireHistoryEntryEntity.save();
        });

        return fireHistoryEntryEntities;
    }

    private String getStringRepresentationOfIntegersList(List<Integer> integers) {
        // Relies on List.toString, which separates elements with ", " inside brackets; Integer
        // elements render as plain digits, so only the brackets need swapping.
        return integers.toString().replace("[", "(").replace("]", ")");
    }
}
