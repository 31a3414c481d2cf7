package pl.com.tt.thescheduler.service;

import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

/** Service interface. Provides operations for FireHistory model. */
public interface FireHistoryService {

  /**
   * Retrieves fire history entries for scheduled job
   *
   * @param scheduledJobId
   * @return list of fire history entries
   */
  List<FireHistoryEntry> getFireHistoryEntryForScheduledJob(Integer scheduledJobId);

  /**
   * Retrieves fire history entries for scheduled job
   *
   * @param scheduledJobId
   * @param limit do not fetch more fire history entries than {@code limit}
   * @return list of fire history entries
   */
  List<FireHistoryEntry> getFireHistoryEntryForScheduledJob(Integer scheduledJobId, int limit);

  /**
   * Retrieves fire history entries for scheduled job since {@code startDate}
   *
   * @param scheduledJobId
   * @param startDate
   * @param limit do not fetch more fire history entries than {@code limit}
   * @return list of fire history entries
   */
  List<FireHistoryEntry> getFireHistoryEntryForScheduledJobSinceStartDate(
      Integer scheduledJobId, java.sql.Timestamp startDate, int limit);

  /**
   * Retrieves fire history entries for project (all users)
   *
   * @param projectId
   * @return list of fire history entries
   */
  List<FireHistoryEntry> getFireHistoryEntryForProject(Long projectId);

  /**
   * Retrieves fire history entries for project related to scheduled jobs assigned to given {@code
   * schedulerAdmin}
   *
   * @param projectId
   * @param schedulerAdmin
   * @return list of fire history entries
   */
  List<FireHistoryEntry> getFireHistoryEntryForProjectAndUser(
      Long projectId, ApplicationUser schedulerAdmin, int limit);

  /**
   * Retrieves fire history entries for project since {@code startDate}
   *
   * @param projectId
   * @param schedulerAdmin if not null returns only entries for scheduled jobs for project and
   *     assigned to admin
   */
  List<FireHistoryEntry> getFireHistoryEntryForProjectAndUserSinceDate(
      long projectId, ApplicationUser schedulerAdmin, Timestamp startDate, int limit);

  /**
   * All fire history entries ordered by fire time descending
   *
   * @param limit do not fetch more fire history entries than {@code limit}
   */
  List<FireHistoryEntry> getAllFireHistoryEntryOrderedByFireTimeDescending(int limit);

  /**
   * Fire history entries since {@code startDate}
   *
   * @param startDate
   * @param limit number of entries to fetch
   */
  List<FireHistoryEntry> getAllFireHistoryEntrySinceStartDateOrderedByFireTimeDescending(
      java.sql.Timestamp startDate, int limit);

  /**
   * Retrieves fire history entry for given issue
   *
   * @param issueId
   */
  Optional<FireHistoryEntry> getFireHistoryEntryForIssue(Long issueId);

  /**
   * Retrieves executed fire history entries for project
   *
   * @param projectId id of project
   */
  List<FireHistoryEntry> getExecutedFireHistoryEntriesForProject(Long projectId);

  /**
   * Get fire entry result with given {@code result}
   *
   * @param limit do not fetch more fire history entries than {@code limit}
   * @param result
   * @return list of fire entries with {@code result} as execution result
   */
  List<FireHistoryEntry> getFireHistoryEntriesByResult(
      int limit, FireHistoryEntryEntity.ExecutionResult result);

  /**
   * Retrieves fire history entries since {@code startDate} descending sorted
   *
   * @param startDate
   * @param result
   * @param limit limit the result
   */
  List<FireHistoryEntry> getFireHistoryEntriesByExecutionResultFromDateDescending(
      Timestamp startDate, FireHistoryEntryEntity.ExecutionResult result, int limit);

  /**
   * Retrieve fire history entries for given list of ids
   *
   * @param scheduledJobIds
   * @param limit do not fetch more fire history entries than {@code limit}
   */
  List<FireHistoryEntry> getFireHistoryEntriesForScheduledJobs(
      List<Integer> scheduledJobIds, int limit);
}
