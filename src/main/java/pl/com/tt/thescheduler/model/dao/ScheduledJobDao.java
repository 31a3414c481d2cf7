/*
 * Declares persistence for scheduled jobs: create, clone and update, recording a firing, and
 * lookups by id, project, disabled state, trigger presence, calendar and name. It also declares
 * paginated lists, counts, and rewriting of creator or modifier user keys. With the ActiveObjects
 * @Transactional annotation each method call runs in one transaction, so a bulk call such as
 * replaceCreators commits or fails as a whole.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;

@Transactional
public interface ScheduledJobDao {

    ScheduledJobEntity clone(ScheduledJob scheduledJob, String cloneName, String cloneDescription);

    ScheduledJobEntity create(ScheduledJob si);

    void update(ScheduledJob scheduledJob);

    void incrementFireCount(ScheduledJob sj, Timestamp fireTime);

    ScheduledJobEntity read(Integer sjId);

    List<ScheduledJobEntity> read(List<Integer> sjIds);

    List<ScheduledJobEntity> readAll();

    /**
     * offset is the number of rows skipped and limit the most rows returned.
     */
    List<ScheduledJobEntity> readAllPaginated(int offset, int limit);

    List<ScheduledJobEntity> readAllForProject(Long sjProjectId);

    List<ScheduledJobEntity> readAllPaginatedForProject(Long sjProjectId, int offset, int limit);

    List<ScheduledJobEntity> readActiveForProject(Long sjProjectId);

    List<ScheduledJobEntity> readInactiveForProject(Long sjProjectId);

    List<ScheduledJobEntity> readAllActiveWithTrigger();

    List<ScheduledJobEntity> readAllInactiveWithTrigger();

    List<ScheduledJobEntity> readForProjectAndName(Long projectId, String scheduledJobName);

    List<ScheduledJobEntity> readAllForCalendar(Integer calendarId);

    /**
     * Used to find out whether a user key still appears on any job before or after the replace
     * methods below.
     */
    int countUserKeysForCreatorAndModifier(String userKey);

    List<ScheduledJobEntity> replaceCreators(String originalUserKey, String targetUserKey);

    List<ScheduledJobEntity> replaceModifiers(String originalUserKey, String targetUserKey);

    void delete(Integer id);

    void deleteAll();

    List<ScheduledJobEntity> readByName(String scheduledJobName);

    int countForProject (Long projectId);

    int countForAll ();

    Set<Long> readAllProjectIds();

}
