/*
 * Declares the storage and lookup contract for ScheduledJob models. It covers create, update,
 * clone and delete, and reads by id, name, trigger, project, user and active or inactive state. It
 * also covers counts and the ScheduledJobShare settings attached to jobs. Share defaults are kept
 * at two levels, one global and one per project id, next to the share stored on each job. Storage
 * rows of type ScheduledJobEntity are turned into models through getScheduledJob or the separate
 * getScheduledJobMin.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;

public interface ScheduledJobService {
    ScheduledJob create(ScheduledJob scheduledJob);
    ScheduledJob update(ScheduledJob scheduledJob);
    /**
     * Takes the new name and description directly instead of building them from getClonePrefix.
     */
    ScheduledJob clone(ScheduledJob source, String newName, String newDescription);
    /**
     * The two bulkClone overloads differ in their inputs. This one takes a prefix and a source
     * project id. The next one takes one new name and description plus a target project id. Both
     * return the list of resulting jobs.
     */
    List<ScheduledJob> bulkClone(List<ScheduledJob> sourceScheduledJobList, String prefix, Long sourceProjectId);
    List<ScheduledJob> bulkClone(List<ScheduledJob> scheduledJobList, String newName, String newDescription, Long targetProjectId);
    ScheduledJobShare createScheduledJobShare(ScheduledJob scheduledJob, ScheduledJobShare scheduledJobShare);
    ScheduledJobShare updateScheduledJobShare(ScheduledJob scheduledJob, ScheduledJobShare scheduledJobShare);
    Optional<ScheduledJobShare> getProjectDefaultSJShare(Long id);
    Optional<ScheduledJobShare> getGlobalDefaultSJShare();
    /**
     * The two update methods for default shares are keyed differently: this one by project id, the
     * next one globally. Both return the stored share.
     */
    ScheduledJobShare updateProjectDefaultSJShare(Long projectId, ScheduledJobShare scheduledJobShare);
    ScheduledJobShare updateGlobalDefaultSJShare(ScheduledJobShare scheduledJobShare);
    ScheduledJobShare getSJShareForNewScheduledJob(Long projectId);
    void delete(Integer id);
    FireHistoryEntry createFireHistoryEntry(FireHistoryEntry fireHistoryEntry);
    boolean scheduledJobNameExist(String name, Long projectId);
    ScheduledJob read(Integer id);
    ScheduledJob readForTrigger(Trigger trigger);
    List<ScheduledJob> readAll();
    List<ScheduledJob> readAllActiveWithTrigger();
    /**
     * Paging is driven by the two int bounds; readPaginatedForProjectAndUser below takes the same
     * pair.
     */
    List<ScheduledJob> readAllPaginated(int min, int max);
    List<ScheduledJob> readAllForProject(Long id);
    List<ScheduledJob> readActiveForProject(Long id);
    List <ScheduledJob> readInactiveForProject(Long id);
    List<ScheduledJob> readAllForProjectAndUser(Long id, ApplicationUser user);
    ScheduledJob getScheduledJob(ScheduledJobEntity sJob);
    /**
     * Both the argument and the result map a job to its list of TriggerFutureFireTime values.
     */
    Map<ScheduledJob, List<TriggerFutureFireTime>> getEntireScheduledJobs(Map<ScheduledJob, List<TriggerFutureFireTime>> changedScheduledJobs);
    List<ScheduledJob> readByName(String name);
    boolean checkAccessForLoggedUser(ScheduledJob scheduledJob);
    int countForAll();
    int countForProject(Long id);
    ScheduledJobShare restoreDefaultProjectSJShare(Long id);
    String getClonePrefix();
    /**
     * Takes one boolean and applies it to every job in the list, returning a list of jobs.
     */
    List<ScheduledJob> updateScheduledJobsState(List<ScheduledJob> scheduledJobs, boolean active);
    List<ScheduledJob> readAllInactiveWithTrigger();
    List<ScheduledJob> readAllActiveMin();
    List<ScheduledJob> readActiveForProjectAndUser(Long projectId, ApplicationUser user);
    List<ScheduledJob> readInactiveForProjectAndUser(Long projectId, ApplicationUser user);
    /**
     * Receives an already loaded result list together with the project and user, and returns a
     * list rather than changing its input in place.
     */
    List<ScheduledJob> filterByAccessible(Long projectId, ApplicationUser user, List<ScheduledJob> result);
    ScheduledJob getScheduledJobMin(ScheduledJobEntity sJob);
    List<Project> getProjectsWithScheduledJob();
    List<ScheduledJob> readPaginatedForProjectAndUser(Long id, ApplicationUser user, int min, int max);
}
