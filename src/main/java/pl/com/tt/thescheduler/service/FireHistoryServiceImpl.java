/*
 * Reads fire history records through FireHistoryEntryDao and CreatedIssueDao and turns each
 * returned entity into a FireHistoryEntry model through getFireListFromEntityArray. Most queries
 * hand their filters and limit straight to the DAO, so the database caps the rows. The two
 * project-and-user queries work differently. They load the project's whole history newest first.
 * If the project's HIDE_INACCESSIBLE_SCHEDULED_ISSUES property is set, they drop entries for
 * scheduled jobs the user has no action permission on. They apply the limit in memory after that
 * filtering.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.user.ApplicationUser;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.CreatedIssueEntity;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.dao.CreatedIssueDao;
import pl.com.tt.thescheduler.model.dao.FireHistoryEntryDao;

/**
 * Spring creates this bean through the autowired constructor below, which fills every final field.
 */
@Component
public class FireHistoryServiceImpl implements FireHistoryService {

    private final static Logger log = LoggerFactory.getLogger(FireHistoryServiceImpl.class);

    /**
     * Used only by filterInaccessibleSI, to load each scheduled job before its permission check.
     */
    private final ScheduledJobService scheduledJobService;

    private final FireHistoryEntryDao fireHistoryEntryDao;
    private final IssueFieldParamService issueFieldParamHelper;
    private final JiraPropertyService jiraPropertyService;
    /**
     * Maps a created issue id to the fire history entity that produced it.
     */
    private final CreatedIssueDao createdIssueDao;
    /**
     * Decides for each scheduled job whether the current user may see its fire entries.
     */
    private final PermissionService permissionService;

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForScheduledJob(Integer scheduledJobId) {
        return getFireListFromEntityArray(this.fireHistoryEntryDao.readAllForScheduledJob(scheduledJobId));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForScheduledJob(Integer scheduledJobId, int limit) {
        // Here the limit is passed to the DAO, so the database itself caps the number of rows
        // returned.
        return getFireListFromEntityArray(this.fireHistoryEntryDao.readAllForScheduledJob(scheduledJobId, limit));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForScheduledJobSinceStartDate(Integer scheduledJobId, Timestamp startDate, int limit) {
        return getFireListFromEntityArray(this.fireHistoryEntryDao.readAllForScheduledJobFromDate(scheduledJobId, startDate, limit));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForProject(Long projectId) {
        return getFireListFromEntityArray(fireHistoryEntryDao.readAllForProject(projectId));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForProjectAndUser(Long projectId, ApplicationUser currentUser, int limit) {
        // No limit is sent to the DAO here, because filtering may discard rows. With limit 10 and
        // the ten newest rows all from a hidden job, limiting first would return nothing visible.
        List<FireHistoryEntry> fireHistoryEntries = getFireListFromEntityArray(fireHistoryEntryDao.readAllForProjectOrderedByFireTimeDescending(projectId));
        // The project property alone decides whether per-job permission filtering runs.
        boolean hideInaccessibleSI = jiraPropertyService.getProjectBooleanProperty(projectId, JiraPropertyService.ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        if (hideInaccessibleSI) {
            fireHistoryEntries = filterInaccessibleSI(fireHistoryEntries, currentUser, limit);
        }
        else {
            // With no filtering, the first limit entries of the descending list are the newest
            // ones.
            fireHistoryEntries = fireHistoryEntries.stream().limit(limit).collect(Collectors.toList());
        }
        return fireHistoryEntries;
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntryForProjectAndUserSinceDate(long projectId, ApplicationUser loggedInUser, Timestamp startDate, int limit) {
        // Same flow as the unfiltered-date variant above, but only entries from startDate onward
        // are loaded before filtering and limiting.
        List<FireHistoryEntry> fireHistoryEntries = getFireListFromEntityArray(fireHistoryEntryDao.readAllForProjectSinceDateOrderedByFireTimeDescending(projectId, startDate));
        boolean hideInaccessibleSI = jiraPropertyService.getProjectBooleanProperty(projectId, JiraPropertyService.ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        if (hideInaccessibleSI) {
            fireHistoryEntries = filterInaccessibleSI(fireHistoryEntries, loggedInUser, limit);
        } else {
            fireHistoryEntries = fireHistoryEntries.stream().limit(limit).collect(Collectors.toList());
        }
        return fireHistoryEntries;
    }

    /**
     * Keeps entries in their incoming order and caches each job's verdict, so each scheduled job
     * is read and permission-checked at most once per call. Because limit short-circuits the
     * stream, checks stop once enough entries pass. For jobs 5, 5, 7 with limit 2, job 5 is
     * checked once, both of its entries are kept, and job 7 is never checked.
     */
    private List<FireHistoryEntry> filterInaccessibleSI(List<FireHistoryEntry> fireHistoryEntries, ApplicationUser loggedInUser, int limit) {
        // Separate caches of hidden and visible job ids let repeat entries skip the service
        // lookups.
        Set<Integer> inaccessibleSI = Collections.synchronizedSet(new HashSet<>());
        Set<Integer> accessibleSI = Collections.synchronizedSet(new HashSet<>());
        return fireHistoryEntries.stream().filter(fireHistoryEntry -> {
            Integer scheduledJobId = fireHistoryEntry.getScheduledJobId();
            if (inaccessibleSI.contains(scheduledJobId)) return false;
            else if (accessibleSI.contains(scheduledJobId)) return true;
            ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
            // When the job can't be read (null), the entry is not hidden; it falls through and is
            // kept as accessible.
            if (scheduledJob != null) {
                if (!permissionService.hasActionsPermission(loggedInUser, scheduledJob)) {
                    inaccessibleSI.add(scheduledJobId);
                    return false;
                }
            }
            accessibleSI.add(scheduledJobId);
            return true;
        }).limit(limit).collect(Collectors.toList());
    }

    @Override
    public List<FireHistoryEntry> getAllFireHistoryEntryOrderedByFireTimeDescending(int limit) {
        return getFireListFromEntityArray(fireHistoryEntryDao.readAllOrderedByFireTimeDescending(limit));
    }

    @Override
    public List<FireHistoryEntry> getAllFireHistoryEntrySinceStartDateOrderedByFireTimeDescending(Timestamp startDate, int limit) {
        return getFireListFromEntityArray(fireHistoryEntryDao.readAllSinceDateOrderedByFireTimeDescending(startDate, limit));
    }

    /**
     * Converts the entities one by one, preserving the DAO's ordering; an empty array yields an
     * empty list.
     */
    private List<FireHistoryEntry> getFireListFromEntityArray(FireHistoryEntryEntity[] fireHistoryEntities) {
        List<FireHistoryEntry> fireHistoryEntries = new ArrayList<>();
        for (FireHistoryEntryEntity fireHistoryEntryEntity : fireHistoryEntities) {
            fireHistoryEntries.add(new FireHistoryEntry(fireHistoryEntryEntity));
        }
        return fireHistoryEntries;
    }

    @Override
    public Optional<FireHistoryEntry> getFireHistoryEntryForIssue(Long issueId) {
        // Empty when no created-issue record exists for issueId; otherwise the record's linked
        // fire history entity is wrapped as a model.
        return this.createdIssueDao.readForIssueId(issueId)
                                   .map(CreatedIssueEntity::getFireHistoryEntryEntity)
                                   .map(FireHistoryEntry::new);
    }

    @Override
    public List<FireHistoryEntry> getExecutedFireHistoryEntriesForProject(Long projectId) {
        // Returns only the project's entries whose issue id is set, per the DAO query.
        return getFireListFromEntityArray(fireHistoryEntryDao.readWithNotNullIssueIdForProject(projectId));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntriesByResult(int limit, FireHistoryEntryEntity.ExecutionResult executionResult) {
        FireHistoryEntryEntity[] fireHistoryEntities = fireHistoryEntryDao.readAllByExecutionResult(limit, executionResult);
        return getFireListFromEntityArray(fireHistoryEntities);
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntriesByExecutionResultFromDateDescending(Timestamp from, FireHistoryEntryEntity.ExecutionResult executionResult, int limit) {
        return getFireListFromEntityArray(fireHistoryEntryDao.readByExecutionResultSinceDateOrderedByFireTimeDescending(from, executionResult, limit));
    }

    @Override
    public List<FireHistoryEntry> getFireHistoryEntriesForScheduledJobs(List<Integer> scheduledJobIds, int limit) {
        return getFireListFromEntityArray(fireHistoryEntryDao.readAllForScheduledJobs(scheduledJobIds, limit));
    }

    /**
     * The property names bind constructor parameters by name for bean wiring; their order must
     * match the parameter list.
     */
    @ConstructorProperties({"scheduledJobService", "fireHistoryEntryDao", "issueFieldParamHelper",
            "jiraPropertyService", "createdIssueDao", "permissionService"})
    @Autowired
    public FireHistoryServiceImpl(ScheduledJobService scheduledJobService, FireHistoryEntryDao fireHistoryEntryDao,
                                  IssueFieldParamService issueFieldParamHelper,
                                  JiraPropertyService jiraPropertyService, CreatedIssueDao createdIssueDao, PermissionService permissionService) {
        this.scheduledJobService = scheduledJobService;
        this.fireHistoryEntryDao = fireHistoryEntryDao;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.jiraPropertyService = jiraPropertyService;
        this.createdIssueDao = createdIssueDao;
        this.permissionService = permissionService;
    }
}
