/*
 * Stores and queries scheduled jobs through ActiveObjects, turning ScheduledJob models into
 * ScheduledJobEntity rows. Writes put the logged-in user's key from JiraAuthenticationContext and
 * the current time into the creator and modifier columns. Update resolves the chosen calendar
 * through CalendarDao. Reads build Query objects filtered by project, disabled flag, calendar,
 * name or user key and return the found arrays as fixed-size lists. The bulk user-key methods find
 * the matching rows and save each one in turn.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.CalendarEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Component
public class ScheduledJobDaoImpl implements ScheduledJobDao {
    private static final Logger log = LoggerFactory.getLogger(ScheduledJobDaoImpl.class);
    private final ActiveObjects activeObjects;
    /**
     * Supplies the current user whose key is written as creator or modifier.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Used only by update, to load the calendar entity chosen in the model.
     */
    private final CalendarDao calendarDao;

    @Autowired
    public ScheduledJobDaoImpl(@ComponentImport ActiveObjects activeObjects,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            CalendarDao calendarDao) {
        this.activeObjects = activeObjects;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.calendarDao = calendarDao;
    }

    /**
     * Inserts a new job with the given name and description and the source's disabled flag,
     * calendar and project. Creator and modifier both become the logged-in user, or null when
     * there is none. Triggers and other child rows of the source are not copied by this method.
     */
    @Override
    public ScheduledJobEntity clone(ScheduledJob si, String cloneName, String cloneDescription) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();

        // One timestamp is used for both CREATED_AT and MODIFIED_AT, so a fresh clone has equal
        // created and modified times.
        Timestamp timestamp = new Timestamp(new Date().getTime());

        DBParam[] createScheduledJobDbParams = new DBParam[]{
                new DBParam("NAME", cloneName),
                new DBParam("DESCRIPTION", cloneDescription),
                new DBParam("DISABLED", si.getDisabled()),
                new DBParam("CALENDAR_ID", si.getCalendar() != null ? si.getCalendar().getId() : null),
                new DBParam("PROJECT_ID", si.getProjectId()),
                new DBParam("CREATED_BY", loggedInUser != null ? loggedInUser.getKey() : null),
                new DBParam("CREATED_AT", timestamp),
                new DBParam("MODIFIED_BY", loggedInUser != null ? loggedInUser.getKey() : null),
                new DBParam("MODIFIED_AT", timestamp)
        };
        ScheduledJobEntity scheduledJobEntity = activeObjects.create(ScheduledJobEntity.class, createScheduledJobDbParams);

        return scheduledJobEntity;
    }

    /**
     * Keeps the model's creator when it is non-empty and otherwise falls back to the logged-in
     * user. For example, createdBy "" with a logged-in key "u1" stores CREATED_BY "u1". The
     * modifier is always the current user, or null when there is none.
     */
    @Override
    public ScheduledJobEntity create(ScheduledJob si) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        String creator = si.getCreatedBy();
        if (creator == null || "".equals(creator)) {
            creator = loggedInUser != null ? loggedInUser.getKey() : null;
        }
        Timestamp timestamp = new Timestamp(new Date().getTime());
        DBParam[] createScheduledJobDbParams = new DBParam[]{
                new DBParam("NAME", si.getName()),
                new DBParam("DESCRIPTION", si.getDescription()),
                new DBParam("DISABLED", si.getDisabled()),
                new DBParam("CALENDAR_ID", si.getCalendar() != null ? si.getCalendar().getId() : null),
                new DBParam("PROJECT_ID", si.getProjectId()),
                new DBParam("CREATED_BY", creator),
                new DBParam("CREATED_AT", timestamp),
                new DBParam("MODIFIED_BY", loggedInUser != null ? loggedInUser.getKey() : null),
                new DBParam("MODIFIED_AT", timestamp)
        };
        ScheduledJobEntity scheduledJobEntity = activeObjects.create(ScheduledJobEntity.class, createScheduledJobDbParams);
        return scheduledJobEntity;
    }

    /**
     * Does nothing when no row has the model's id. It overwrites name, description, project,
     * disabled flag and calendar, records the current user and time as modifier, and copies the
     * creator from the model, so a model with a null creator clears the stored one.
     */
    @Override
    public void update(ScheduledJob si) {
        Integer id = si.getId();
        ScheduledJobEntity scheduledJobEntity = activeObjects.get(ScheduledJobEntity.class, id);
        if (scheduledJobEntity != null) {
            ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
            Timestamp timestamp = new Timestamp(new Date().getTime());
            scheduledJobEntity.setName(si.getName());
            scheduledJobEntity.setDescription(si.getDescription());
            scheduledJobEntity.setProjectId(si.getProjectId());
            scheduledJobEntity.setDisabled(si.getDisabled());
            // A model without a calendar detaches the job from any calendar. Otherwise the
            // calendar entity is read again by id, because setCalendar takes an entity, not an id.
            CalendarEntity calendarEntity = null;
            if (si.getCalendar() != null) {
                calendarEntity = calendarDao.read(si.getCalendar().getId());
            }
            scheduledJobEntity.setCalendar(calendarEntity);
            scheduledJobEntity.setModifiedBy(loggedInUser.getKey());
            scheduledJobEntity.setModifiedAt(timestamp);
            scheduledJobEntity.setCreatedBy(si.getCreatedBy());
            scheduledJobEntity.save();
        }
    }

    /**
     * The new count is derived from the model's fireCount, not from the stored row: null gives 1
     * and 4 gives 5. The caller must therefore pass a model that carries the current count.
     * prevFireTime is set to the given fire time in the same save.
     */
    @Override
    public void incrementFireCount(ScheduledJob sj, Timestamp fireTime) {
        Integer id = sj.getId();
        ScheduledJobEntity scheduledJobEntity = activeObjects.get(ScheduledJobEntity.class, id);
        if (scheduledJobEntity != null) {
            Integer fireCount = sj.getFireCount();
            fireCount = (fireCount == null ? 1 : (fireCount+1));
            scheduledJobEntity.setFireCount(fireCount);
            scheduledJobEntity.setPrevFireTime(fireTime);
            scheduledJobEntity.save();
        }
    }

    @Override
    public ScheduledJobEntity read(Integer id) {
        return activeObjects.get(ScheduledJobEntity.class, id);
    }

    @Override
    public List<ScheduledJobEntity> read(List<Integer> ids) {
        // An empty list returns an empty list without querying, as "ID IN ()" is not valid SQL.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // For ids [3, 7, 9] this gives "ID IN (?, ?, ?)", and the three values are bound in that
        // order.
        String inClause = getInQueryClause("ID", ids);
        Integer[] inParam = new Integer[ids.size()];
        inParam = ids.toArray(inParam);

        // The cast passes the array as the varargs parameters, one value per placeholder.
        Query query = Query.select().where(inClause, (Object[]) inParam);
        ScheduledJobEntity[] entities = activeObjects.find(ScheduledJobEntity.class, query);

        // Ids with no row are simply absent, and the query sets no order, so the result need not
        // follow the order of ids.
        return Arrays.asList(entities);
    }

    @Override
    public List<ScheduledJobEntity> readAll() {
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class));
    }

    /**
     * The query sets no order, so which rows fall on a page depends on the database's row order.
     */
    @Override
    public List<ScheduledJobEntity> readAllPaginated(int offset, int limit) {
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, Query.select().offset(offset).limit(limit)));
    }

    @Override
    public List<ScheduledJobEntity> readAllForProject(Long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId);
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, query));
    }

    @Override
    public List<ScheduledJobEntity> readAllPaginatedForProject(Long projectId, int offset, int limit) {
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, Query.select().where("PROJECT_ID = ?", projectId).offset(offset).limit(limit)));
    }

    /**
     * isDisabled true selects inactive jobs and false active ones; the two public methods below
     * only fix this flag.
     */
    private List<ScheduledJobEntity> readAllForProjectByState(Long projectId, boolean isDisabled) {
        Query query = Query.select().where("PROJECT_ID = ? AND DISABLED = ?", projectId, isDisabled);
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, query));
    }
    
    @Override
    public List<ScheduledJobEntity> readActiveForProject(Long projectId) {
        return readAllForProjectByState(projectId, false);
    }

    @Override
    public List<ScheduledJobEntity> readInactiveForProject(Long projectId) {
        return readAllForProjectByState(projectId, true);
    }

    @Override
    public List<ScheduledJobEntity> readAllActiveWithTrigger() {
        return readAllByStateWithTrigger(false);
    }

    @Override
    public List<ScheduledJobEntity> readAllInactiveWithTrigger() {
        return readAllByStateWithTrigger(true);
    }

    private List<ScheduledJobEntity> readAllByStateWithTrigger(boolean isDisabled) {
        // The inner join keeps only jobs that have at least one trigger. A job with several
        // triggers comes back only once.
        Query query = Query.select()
                .distinct()
                .alias(ScheduledJobEntity.class, "sj")
                .alias(TriggerEntity.class, "t")
                .join(TriggerEntity.class, "t.SCHEDULED_JOB_ID = sj.ID")
                .where("sj.DISABLED = ? AND t.ID IS NOT NULL", isDisabled);
        ScheduledJobEntity[] scheduledJobEntities = activeObjects.find(ScheduledJobEntity.class, query);
        return Arrays.asList(scheduledJobEntities);
    }

    @Override
    public List<ScheduledJobEntity> readForProjectAndName(Long projectId, String scheduledJobName) {
        ArrayList<ScheduledJobEntity> scheduledJobEntities = new ArrayList<>();
        Query query = Query.select().where("NAME = ? and PROJECT_ID = ? ", scheduledJobName, projectId);
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, query));
    }

    @Override
    public List<ScheduledJobEntity> readAllForCalendar(Integer calendarId) {
        ArrayList<ScheduledJobEntity> scheduledJobEntities = new ArrayList<>();
        Query query = Query.select().where("CALENDAR_ID = ?", calendarId);
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, query));
    }

    /**
     * A job whose creator and modifier both equal the key is counted once, because the OR matches
     * the row once.
     */
    @Override
    public int countUserKeysForCreatorAndModifier(String userKey) {
        return activeObjects.count(ScheduledJobEntity.class, Query.select().where("CREATED_BY = ? OR MODIFIED_BY = ?", userKey, userKey));
    }

    /**
     * Loads every job created under the original key, sets the new key and saves each one, then
     * returns the updated entities; the list is empty when none match.
     */
    @Override
    public List<ScheduledJobEntity> replaceCreators(String originalUserKey, String targetUserKey) {
        List<ScheduledJobEntity> scheduledJobEntities = Arrays.asList(activeObjects.find(ScheduledJobEntity.class, Query.select().where("CREATED_BY = ?", originalUserKey)));

        scheduledJobEntities.forEach(scheduledJobEntity -> {
            scheduledJobEntity.setCreatedBy(targetUserKey);
            scheduledJobEntity.save();
        });

        return scheduledJobEntities;
    }

    /**
     * Same as replaceCreators, but for the modifier column.
     */
    @Override
    public List<ScheduledJobEntity> replaceModifiers(String originalUserKey, String targetUserKey) {
        List<ScheduledJobEntity> scheduledJobEntities = Arrays.asList(
                activeObjects.find(ScheduledJobEntity.class, Query.select().where("MODIFIED_BY = ?", originalUserKey)));

        scheduledJobEntities.forEach(scheduledJobEntity -> {
            scheduledJobEntity.setModifiedBy(targetUserKey);
            scheduledJobEntity.save();
        });

        return scheduledJobEntities;
    }

    /**
     * Deletes only the job row itself, with no child rows; null is ignored.
     */
    private void delete(ScheduledJobEntity scheduledJobEntity) {
        if (scheduledJobEntity != null) {
            activeObjects.delete(new RawEntity[]{scheduledJobEntity});
        }
    }

    /**
     * Throws ActiveObjectsException when no row has the id.
     */
    @Override
    public void delete(Integer id) throws ActiveObjectsException {
        ScheduledJobEntity scheduledJobEntity = activeObjects.get(ScheduledJobEntity.class, id);
        if (scheduledJobEntity == null) {
            throw new ActiveObjectsException("Scheduled issue with id " + id + "doesn't exist.");
        }
        delete(scheduledJobEntity);
    }

    /**
     * Loads every job and deletes them one at a time.
     */
    @Override
    public void deleteAll() {
        ScheduledJobEntity[] scheduledJobEntities = activeObjects.find(ScheduledJobEntity.class);

        for (ScheduledJobEntity scheduledJobEntity : scheduledJobEntities) {
            delete(scheduledJobEntity);
        }
    }

    @Override
    public List<ScheduledJobEntity> readByName(String scheduledJobName) {
        Query query = Query.select().where("NAME = ? ", scheduledJobName);
        return Arrays.asList(activeObjects.find(ScheduledJobEntity.class, query));
    }

    @Override
    public int countForProject (Long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId);
        return activeObjects.count(ScheduledJobEntity.class, query);
    }

    @Override
    public int countForAll () {
        return activeObjects.count(ScheduledJobEntity.class);
    }

    /**
     * Only PROJECT_ID is selected, so the other columns of these entities are not loaded. The
     * HashSet collapses jobs that share a project into one id, and the where clause keeps nulls
     * out.
     */
    @Override
    public Set<Long> readAllProjectIds() {
        Query query = Query.select("PROJECT_ID").where("PROJECT_ID IS NOT NULL");
        ScheduledJobEntity[] entities = activeObjects.find(ScheduledJobEntity.class, query);
        return Stream.of(entities).map(ScheduledJobEntity::getProjectId).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Builds n comma-separated placeholders. The list must be non-empty, which read(List) ensures,
     * since zero would give "ID IN ()".
     */
    private String getInQueryClause(String column, List<?> list) {
        String placeholdersString = StringUtils.repeat("?", ", ", list.size());
        return column + " IN (" + placeholdersString + ")";
    }
}
