/*
 * Manages scheduled jobs and everything attached to them: their triggers, their scheduled issue or
 * subtask, the subtask templates with their fields and params, sharing settings, and fire history.
 * Writes go parent first, because child rows need the parent id. Deletes go child first. Reads
 * turn DAO entities into ScheduledJob models, and almost all of them go through getScheduledJob.
 * Sharing is handled at three levels: per job, per project default and global default. Whether a
 * project's users see only the jobs they may act on depends on Jira project and global properties
 * read through JiraPropertyService.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.SharedGroup;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.SharedUser;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.model.ao.FieldEntity;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.ParamEntity;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;
import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;
import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;
import pl.com.tt.thescheduler.model.ao.SharedUserEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.model.dao.CreatedIssueDao;
import pl.com.tt.thescheduler.model.dao.FieldDao;
import pl.com.tt.thescheduler.model.dao.FireHistoryEntryDao;
import pl.com.tt.thescheduler.model.dao.ParamDao;
import pl.com.tt.thescheduler.model.dao.SISubtaskDao;
import pl.com.tt.thescheduler.model.dao.SISubtaskDaoImpl;
import pl.com.tt.thescheduler.model.dao.ScheduledIssueDao;
import pl.com.tt.thescheduler.model.dao.ScheduledIssueDaoImpl;
import pl.com.tt.thescheduler.model.dao.ScheduledJobDao;
import pl.com.tt.thescheduler.model.dao.ScheduledJobShareDao;
import pl.com.tt.thescheduler.model.dao.ScheduledSubtaskDao;
import pl.com.tt.thescheduler.model.dao.ScheduledSubtaskDaoImpl;
import pl.com.tt.thescheduler.model.dao.SharedGroupDao;
import pl.com.tt.thescheduler.model.dao.SharedRoleDao;
import pl.com.tt.thescheduler.model.dao.SharedUserDao;
import pl.com.tt.thescheduler.model.dao.TriggerDao;

@Component
public class ScheduledJobServiceImpl implements ScheduledJobService {

    private final static Logger log = LoggerFactory.getLogger(ScheduledJobServiceImpl.class);

    private final CalendarService calendarService;
    private final ScheduledJobDao scheduledJobDao;
    private final ScheduledIssueDao scheduledIssueDao;
    private final ScheduledIssueService scheduledIssueService;
    private final ScheduledSubtaskDao scheduledSubtaskDao;
    private final SISubtaskDao siSubtaskDao;
    private final ScheduledJobShareDao scheduledJobShareDao;
    private final SharedRoleDao sharedRoleDao;
    private final SharedUserDao sharedUserDao;
    private final SharedGroupDao sharedGroupDao;
    private final TriggerDao triggerDao;
    private final ParamDao paramDao;
    private final FieldDao fieldDao;
    private final FireHistoryEntryDao fireHistoryEntryDao;
    private final JiraPropertyService jiraPropertyService;
    private final CreatedIssueDao createdIssueDao;
    private final IssueManager issueManager;
    private final ApplicationProperties applicationProperties;
    private final PermissionService permissionService;
    private final ProjectManager projectManager;

    @Autowired
    public ScheduledJobServiceImpl(final CalendarService calendarService,
                                   final ScheduledJobDao scheduledJobDao,
                                   final ScheduledIssueDaoImpl scheduledIssueDao,
                                   final ScheduledSubtaskDaoImpl scheduledSubtaskDao,
                                   final ScheduledIssueService scheduledIssueService,
                                   final SISubtaskDaoImpl siSubtaskDao,
                                   final ScheduledJobShareDao scheduledJobShareDao,
                                   final SharedRoleDao sharedRoleDao,
                                   final SharedUserDao sharedUserDao,
                                   final SharedGroupDao sharedGroupDao,
                                   final TriggerDao triggerDao,
                                   final ParamDao paramDao,
                                   final FieldDao fieldDao,
                                   final FireHistoryEntryDao fireHistoryEntryDao,
                                   final JiraPropertyService jiraPropertyService,
                                   final CreatedIssueDao createdIssueDao,
                                   @ComponentImport final IssueManager issueManager,
                                   @ComponentImport final ApplicationProperties applicationProperties,
                                   @ComponentImport final ProjectManager projectManager,
                                   final PermissionService permissionService) {
        this.calendarService = calendarService;
        this.scheduledJobDao = scheduledJobDao;
        this.scheduledIssueDao = scheduledIssueDao;
        this.scheduledSubtaskDao = scheduledSubtaskDao;
        this.siSubtaskDao = siSubtaskDao;
        this.scheduledJobShareDao = scheduledJobShareDao;
        this.sharedRoleDao = sharedRoleDao;
        this.sharedUserDao = sharedUserDao;
        this.sharedGroupDao = sharedGroupDao;
        this.scheduledIssueService = scheduledIssueService;
        this.triggerDao = triggerDao;
        this.paramDao = paramDao;
        this.fieldDao = fieldDao;
        this.jiraPropertyService = jiraPropertyService;
        this.fireHistoryEntryDao = fireHistoryEntryDao;
        this.createdIssueDao = createdIssueDao;
        this.issueManager = issueManager;
        this.applicationProperties = applicationProperties;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
    }

    @Override
    public ScheduledJob create(ScheduledJob scheduledJob) {
        // The triggers and the share are captured before the variable is reassigned below. The
        // reassigned object is rebuilt from the new entity, so it does not carry the caller's
        // trigger list or share.
        List<Trigger> triggerList = scheduledJob.getTriggers();
        ScheduledJobShare scheduledJobShare = scheduledJob.getShare();


        // The job row is written first, because its generated id is the foreign key for every
        // trigger and share row created next.
        scheduledJob = getScheduledJob(scheduledJobDao.create(scheduledJob));

        for (Trigger trigger : triggerList) {
            triggerDao.createTrigger(trigger, scheduledJob.getId());
        }

        // The share is saved against the new job, and the generated ids are written back into the
        // caller's share object.
        createScheduledJobShare(scheduledJob, scheduledJobShare);

        return scheduledJob;
    }

    @Override
    public ScheduledJob update(ScheduledJob scheduledJob) {
        // Only the job row and its triggers change here. The share, the scheduled issue and the
        // subtasks are left as they are.
        scheduledJobDao.update(scheduledJob);

        // Triggers are replaced wholesale: every stored trigger is deleted, then one row is
        // created per entry in the model. Trigger ids therefore change on every update, and an
        // empty list leaves the job with no triggers.
        TriggerEntity[] triggerEntityArray = triggerDao.readAllForScheduledJob(scheduledJob.getId());
        triggerDao.delete(triggerEntityArray);
        for (Trigger trigger : scheduledJob.getTriggers()) {
            triggerDao.createTrigger(trigger, scheduledJob.getId());
        }

        // The caller's object is returned as it is, not re-read, so it still holds the old trigger
        // ids.
        return scheduledJob;
    }

    @Override
    public ScheduledJob clone(ScheduledJob scheduledJob, String cloneName, String cloneDescription) {
        List<Trigger> triggers = scheduledJob.getTriggers();
        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();

        // The clone is a new job row built from the source's data with the given name and
        // description. Triggers are copied next as new rows pointing at the clone's id.
        ScheduledJob clonedScheduledJob = getScheduledJob(scheduledJobDao.clone(scheduledJob, cloneName, cloneDescription));

        for (Trigger trigger : triggers) {
            triggerDao.createTrigger(trigger, clonedScheduledJob.getId());
        }

        // At most one of these two ids becomes non-null. It tells fieldDao and paramDao whether
        // the copied fields and params belong to a scheduled issue or to a scheduled subtask.
        Integer scheduledIssueId = null;
        Integer scheduledSubtaskId = null;

        if (scheduledIssue != null) {
            if (scheduledIssue instanceof ScheduledSubtask) {
                IssuesInterface clonedScheduledIssue = scheduledSubtaskDao.create((ScheduledSubtask) scheduledIssue, clonedScheduledJob.getId());
                scheduledSubtaskId = clonedScheduledIssue.getID();
            } else if (scheduledIssue instanceof ScheduledIssue) {
                IssuesInterface clonedScheduledIssue = scheduledIssueDao.create((ScheduledIssue) scheduledIssue, clonedScheduledJob.getId());
                scheduledIssueId = clonedScheduledIssue.getID();

                // Only issue-type jobs carry SISubtask templates. Each template is cloned under
                // the new job, and its fields and params are keyed only by the new template id,
                // with both issue ids passed as null.
                List<SISubtask> subtasks = scheduledJob.getSubtasks();
                for (SISubtask subtask : subtasks) {
                    SISubtaskEntity clonedSubtaskEntity = siSubtaskDao.clone(subtask, clonedScheduledJob.getId());
                    Integer sISubtaskId = clonedSubtaskEntity.getID();

                    for (Field field : subtask.getFields().values()) {
                        fieldDao.create(field.getFieldName(), field.getFieldClassName(), null, null, sISubtaskId);
                    }
                    for (List<Param> paramList : subtask.getParams().values()) {
                        for (Param param : paramList) {
                            paramDao.create(param, null, null, sISubtaskId);
                        }
                    }
                }
            } else {
                // This is thrown after the cloned job row and its triggers have already been
                // written.
                throw new IllegalArgumentException("Unknown AbstractScheduledIssue type: " + scheduledIssue.getClass());
            }
            // Fields are copied by name and class name only. For an issue-type source,
            // scheduledSubtaskId is null here, and the reverse holds for a subtask-type source.
            for (Field field : scheduledIssue.getFields().values()) {
                fieldDao.create(field.getFieldName(), field.getFieldClassName(), scheduledIssueId, scheduledSubtaskId, null);
            }
            for (List<Param> paramList : scheduledIssue.getParams().values()) {
                for (Param param : paramList) {
                    paramDao.create(param, scheduledIssueId, scheduledSubtaskId, null);
                }
            }
        }

        // The source job's own share object is passed in, so createScheduledJobShare overwrites
        // its ids and those of its roles, users and groups with the new rows' ids.
        createScheduledJobShare(clonedScheduledJob, scheduledJob.getShare());

        return clonedScheduledJob;
    }


    @Override
    public List<ScheduledJob> bulkClone(List<ScheduledJob> scheduledJobs, String cloneNamePrefix, Long projectId) {
        // The target project id is written into each source object before cloning, so the caller's
        // list ends up carrying the new project id. The clones are returned in input order.
        return scheduledJobs.stream().map(scheduledJob -> {
            scheduledJob.setProjectId(projectId);
            // The prefix is concatenated, then the result is trimmed. For example, prefix "CLONE -
            // " with name "Daily" gives "CLONE - Daily", and an empty prefix with name " Daily "
            // gives "Daily". A null prefix is concatenated as the text "null".
            String cloneName = (cloneNamePrefix + scheduledJob.getName()).trim();
            // Each clone keeps its own source's description. The other overload applies one shared
            // description to every clone instead.
            String cloneDescription = scheduledJob.getDescription();

            return clone(scheduledJob, cloneName, cloneDescription);
        }).collect(Collectors.toList());
    }

    @Override
    public List<ScheduledJob> bulkClone(List<ScheduledJob> scheduledJobs, String cloneNamePrefix, String cloneDescription, Long projectId) {
        return scheduledJobs.stream().map(scheduledJob -> {
            scheduledJob.setProjectId(projectId);
            String cloneName = (cloneNamePrefix + scheduledJob.getName()).trim();
            return clone(scheduledJob, cloneName, cloneDescription);
        }).collect(Collectors.toList());
    }


    @Override
    public ScheduledJobShare createScheduledJobShare(ScheduledJob scheduledJob, ScheduledJobShare scheduledJobShare) {
        // The share row is linked to the job's id, and its generated id becomes the parent of
        // every role, user and group row created below.
        ScheduledJobShareEntity shareEntity = scheduledJobShareDao.createScheduledIssueShare(scheduledJobShare, scheduledJob.getId());
        scheduledJobShare.setId(shareEntity.getID());

        // Roles, users and groups are each iterated directly, so all three collections on the
        // share must be non-null. An empty collection simply creates no rows.
        for (SharedRole sharedRole : scheduledJobShare.getRoles()) {
            final SharedRoleEntity roleEntity = sharedRoleDao.create(sharedRole.getRoleId(), shareEntity.getID());
            sharedRole.setId(roleEntity.getID());
        }

        for (SharedUser sharedUser : scheduledJobShare.getUsers()) {
            final SharedUserEntity userEntity = sharedUserDao.create(sharedUser.getUserKey(), shareEntity.getID());
            sharedUser.setId(userEntity.getID());
        }

        for (SharedGroup sharedGroup : scheduledJobShare.getGroups()) {
            final SharedGroupEntity groupEntity = sharedGroupDao.create(sharedGroup.getGroupName(), shareEntity.getID());
            sharedGroup.setId(groupEntity.getID());
        }

        // This is the same object that was passed in, now carrying the database ids of the share
        // and of each child.
        return scheduledJobShare;
    }

    @Override
    public ScheduledJobShare updateScheduledJobShare(ScheduledJob scheduledJob, ScheduledJobShare scheduledJobShare) {
        ScheduledJobShareEntity shareEntity = scheduledJobShareDao.updateScheduledIssueShare(scheduledJob.getId(), scheduledJobShare);
        // The id must be set before the child refresh, because updateSJShareRolesGroupsAndUsers
        // finds and recreates the children by this id.
        scheduledJobShare.setId(shareEntity.getID());
        updateSJShareRolesGroupsAndUsers(scheduledJobShare);

        return scheduledJobShare;
    }

    @Override
    public ScheduledJobShare updateProjectDefaultSJShare(final Long projectId, final ScheduledJobShare scheduledJobShare) {
        ScheduledJobShareEntity shareEntity = scheduledJobShareDao.updateProjectDefaultSJShare(projectId, scheduledJobShare);
        scheduledJobShare.setId(shareEntity.getID());
        updateSJShareRolesGroupsAndUsers(scheduledJobShare);

        return scheduledJobShare;
    }

    @Override
    public ScheduledJobShare updateGlobalDefaultSJShare(ScheduledJobShare scheduledJobShare) {
        ScheduledJobShareEntity shareEntity = scheduledJobShareDao.updateGlobalDefaultSJShare(scheduledJobShare);
        scheduledJobShare.setId(shareEntity.getID());
        updateSJShareRolesGroupsAndUsers(scheduledJobShare);

        return scheduledJobShare;
    }

    /**
     * For each child kind (roles, users, groups), every stored row under the share is deleted and
     * the model's entries are re-inserted. Child ids therefore change on each update, and
     * duplicates in the model become duplicate rows.
     */
    private void updateSJShareRolesGroupsAndUsers(ScheduledJobShare scheduledJobShare) {
        SharedRoleEntity[] roleEntities = sharedRoleDao.readAllForSJShare(scheduledJobShare.getId());

        sharedRoleDao.delete(roleEntities);
        for (SharedRole sharedRole : scheduledJobShare.getRoles()) {
            final SharedRoleEntity roleEntity = sharedRoleDao.create(sharedRole.getRoleId(), scheduledJobShare.getId());
            sharedRole.setId(roleEntity.getID());
        }

        SharedUserEntity[] userEntities = sharedUserDao.readAllForSJShare(scheduledJobShare.getId());
        sharedUserDao.delete(userEntities);
        for (SharedUser sharedUser : scheduledJobShare.getUsers()) {
            final SharedUserEntity userEntity = sharedUserDao.create(sharedUser.getUserKey(), scheduledJobShare.getId());
            sharedUser.setId(userEntity.getID());
        }

        SharedGroupEntity[] groupEntities = sharedGroupDao.readAllForSJShare(scheduledJobShare.getId());
        sharedGroupDao.delete(groupEntities);
        for (SharedGroup sharedGroup : scheduledJobShare.getGroups()) {
            final SharedGroupEntity groupEntity = sharedGroupDao.create(sharedGroup.getGroupName(), scheduledJobShare.getId());
            sharedGroup.setId(groupEntity.getID());
        }
    }

    @Override
    public Optional<ScheduledJobShare> getProjectDefaultSJShare(final Long projectId) {
        // Returns an empty Optional when the project has no default share row.
        return scheduledJobShareDao.readProjectDefaultSJShare(projectId).map(ScheduledJobShare::new);
    }

    @Override
    public Optional<ScheduledJobShare> getGlobalDefaultSJShare() {
        // Behaves the same as mapping the Optional directly: empty when no global default row
        // exists.
        final Optional<ScheduledJobShareEntity> shareEntity = scheduledJobShareDao.readGlobalDefaultSJShare();

        if (shareEntity.isPresent()) {
            return shareEntity.map(ScheduledJobShare::new);
        }
        return Optional.empty();
    }

    @Override
    public void delete(Integer id) {
        // If the DAO yields no entity for the id, getScheduledJob returns null and nothing is
        // deleted.
        ScheduledJob scheduledJob = getScheduledJob(scheduledJobDao.read(id));

        if (scheduledJob != null) {

            AbstractScheduledIssue abstractScheduledIssue = scheduledJob.getScheduledIssue();
            if (abstractScheduledIssue != null) {

                // Rows are removed children first: the subtask templates' params and fields, then
                // the templates themselves. After that come the issue's params and fields, the
                // issue row, triggers, the share's children, the share, and finally the job.
                if (abstractScheduledIssue instanceof ScheduledIssue) {
                    // Subtask templates are read again from the DAO as entities, because their
                    // params and fields are deleted by entity id.
                    List<SISubtaskEntity> subtasks = siSubtaskDao.readForScheduledJob(scheduledJob.getId());
                    for (SISubtaskEntity subtask : subtasks) {
                        for (ParamEntity param : subtask.getParams()) {
                            paramDao.delete(param.getID());
                        }
                        for (FieldEntity field : subtask.getFields()) {
                            fieldDao.delete(field.getID());
                        }
                        siSubtaskDao.delete(subtask.getID());
                    }
                }

                for (List<Param> paramList : abstractScheduledIssue.getParams().values()) {
                    for (Param param : paramList) {
                        paramDao.delete(param.getId());
                    }
                }

                for (Field field : abstractScheduledIssue.getFields().values()) {
                    fieldDao.delete(field.getId());
                }

                // The issue or subtask row is deleted only after its params and fields are gone.
                if (abstractScheduledIssue instanceof ScheduledSubtask) {
                    scheduledSubtaskDao.delete((ScheduledSubtask) abstractScheduledIssue);
                } else if (abstractScheduledIssue instanceof ScheduledIssue) {
                    scheduledIssueDao.delete((ScheduledIssue) abstractScheduledIssue);
                } else {
                    throw new IllegalStateException("Unknown AbstractScheduledIssue type: " + abstractScheduledIssue.getClass());
                }
            }

            List<Trigger> triggerList = scheduledJob.getTriggers();
            for (Trigger trigger : triggerList) {
                triggerDao.delete(trigger.getId());
            }

            ScheduledJobShare scheduledJobShare = scheduledJob.getShare();
            // getScheduledJob gives a job without a share row a blank ScheduledJobShare. The id
            // check makes sure only a share that really exists in the database is deleted.
            if (scheduledJobShare != null && scheduledJobShare.getId() != null) {
                for (SharedRole sharedRole : scheduledJobShare.getRoles()) {
                    sharedRoleDao.delete(sharedRole.getId());
                }

                for (SharedUser sharedUser : scheduledJobShare.getUsers()) {
                    sharedUserDao.delete(sharedUser.getId());
                }

                for (SharedGroup sharedGroup : scheduledJobShare.getGroups()) {
                    sharedGroupDao.delete(sharedGroup.getId());
                }

                scheduledJobShareDao.delete(scheduledJobShare.getId());
            }

            scheduledJobDao.delete(scheduledJob.getId());
        }
    }

    @Override
    public FireHistoryEntry createFireHistoryEntry(FireHistoryEntry fireHistoryEntry) {
        // The history row is stored first. The model is rebuilt from the saved entity, so the id
        // and fire time used below are the persisted ones.
        FireHistoryEntry createdFireHistoryEntry = new FireHistoryEntry(fireHistoryEntryDao.create(
                fireHistoryEntry,
                fireHistoryEntry.getScheduledJobId(),
                fireHistoryEntry.getProjectId()));

        // The job is reloaded by the history entry's job id so that its fire count can be
        // incremented, with the fire time recorded as the previous fire time.
        ScheduledJob scheduledJob = getScheduledJob(scheduledJobDao.read(createdFireHistoryEntry.getScheduledJobId()));
        scheduledJobDao.incrementFireCount(scheduledJob, createdFireHistoryEntry.getFiredAt());

        // A null issue id means the fire produced no issue, so no created-issue rows are written
        // and the scheduled issue is left unchanged.
        if (createdFireHistoryEntry.getIssueId() != null) {
            createdIssueDao.create(createdFireHistoryEntry.getIssueId(), createdFireHistoryEntry.getId());
            saveCreatedSubTasks(createdFireHistoryEntry);

            // This branch expects the job to have a scheduled issue or subtask whenever an issue
            // id is present. The new issue id is stored on it as its last real issue.
            AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
            scheduledIssue.setLastRealIssueId(createdFireHistoryEntry.getIssueId());
            if (scheduledIssue instanceof ScheduledSubtask) {
                scheduledSubtaskDao.update((ScheduledSubtask) scheduledIssue);
            } else if (scheduledIssue instanceof ScheduledIssue) {
                scheduledIssueDao.update((ScheduledIssue) scheduledIssue);
            } else {
                throw new IllegalStateException("Unknown AbstractScheduledIssue type: " + scheduledIssue.getClass());
            }
        }

        return createdFireHistoryEntry;
    }

    /**
     * Loads the Jira issue that was just created and records each of its subtasks as a created
     * issue under the same history entry, next to the parent's own row.
     */
    private void saveCreatedSubTasks(final FireHistoryEntry fireHistoryEntry) {
        issueManager.getIssueObject(fireHistoryEntry.getIssueId()).getSubTaskObjects()
                .forEach(subTask -> createdIssueDao.create(subTask.getId(), fireHistoryEntry.getId()));
    }

    @Override
    public boolean scheduledJobNameExist(String scheduledJobName, Long projectId) {
        // This is true when at least one job in the given project has exactly this name. Full
        // models are built only to test whether the list is empty.
        List<ScheduledJob> scheduledJobs = getScheduledJobList(scheduledJobDao.readForProjectAndName(projectId, scheduledJobName));

        return !scheduledJobs.isEmpty();
    }

    @Override
    public ScheduledJob read(Integer id) {
        return getScheduledJob(scheduledJobDao.read(id));
    }

    @Override
    public ScheduledJob readForTrigger(Trigger trigger) {
        // The trigger is looked up again by its id, and the job is reached through the stored
        // trigger's relation, not from any field of the passed model.
        TriggerEntity triggerEntity = triggerDao.read(trigger.getId());
        ScheduledJobEntity scheduledJobEntity = triggerEntity.getScheduledJob();

        return getScheduledJob(scheduledJobEntity);
    }

    @Override
    public List<ScheduledJob> readAll() {
        return getScheduledJobList(scheduledJobDao.readAll());
    }

    @Override
    public List<ScheduledJob> readAllActiveWithTrigger() {
        return getScheduledJobList(scheduledJobDao.readAllActiveWithTrigger());
    }

    @Override
    public List<ScheduledJob> readAllInactiveWithTrigger() {
        return getScheduledJobList(scheduledJobDao.readAllInactiveWithTrigger());
    }

    @Override
    public List<ScheduledJob> readAllActiveMin() {
        // This uses the same active-with-trigger query as readAllActiveWithTrigger, but builds
        // minimal models holding only id, calendar and triggers.
        return scheduledJobDao.readAllActiveWithTrigger().stream()
                .map(this::getScheduledJobMin)
                .collect(Collectors.toList());
    }

    @Override
    public List<ScheduledJob> readAllPaginated(int offset, int limit) {
        return getScheduledJobList(scheduledJobDao.readAllPaginated(offset, limit));
    }

    @Override
    public List<ScheduledJob> readAllForProject(Long projectId) {
        return getScheduledJobList(scheduledJobDao.readAllForProject(projectId));
    }

    @Override
    public List<ScheduledJob> readActiveForProject(Long projectId) {
        return getScheduledJobList(scheduledJobDao.readActiveForProject(projectId));
    }

    @Override
    public List<ScheduledJob> readInactiveForProject(Long projectId) {
        return getScheduledJobList(scheduledJobDao.readInactiveForProject(projectId));
    }

    @Override
    public List<ScheduledJob> readAllForProjectAndUser(Long projectId, ApplicationUser currentUser) {
        List<ScheduledJob> scheduledJobs = getScheduledJobList(scheduledJobDao.readAllForProject(projectId));
        scheduledJobs = filterByAccessible(projectId, currentUser, scheduledJobs);
        return scheduledJobs;
    }

    @Override
    public List<ScheduledJob> readPaginatedForProjectAndUser(Long projectId, ApplicationUser user, int offset, int limit) {
        // Filtering is applied after the page has been read, so a page can hold fewer than limit
        // jobs when some are hidden.
        List<ScheduledJob> scheduledJobs = getScheduledJobList(scheduledJobDao.readAllPaginatedForProject(projectId, offset, limit));
        scheduledJobs = filterByAccessible(projectId, user, scheduledJobs);
        return scheduledJobs;
    }

    @Override
    public List<ScheduledJob> readActiveForProjectAndUser(Long projectId, ApplicationUser currentUser) {
        List<ScheduledJob> scheduledJobs = getScheduledJobList(scheduledJobDao.readActiveForProject(projectId));
        scheduledJobs = filterByAccessible(projectId, currentUser, scheduledJobs);
        return scheduledJobs;
    }

    @Override
    public List<ScheduledJob> readInactiveForProjectAndUser(Long projectId, ApplicationUser currentUser) {
        List<ScheduledJob> scheduledJobs = getScheduledJobList(scheduledJobDao.readInactiveForProject(projectId));
        scheduledJobs = filterByAccessible(projectId, currentUser, scheduledJobs);
        return scheduledJobs;
    }

    @Override
    public List<ScheduledJob> filterByAccessible(Long projectId, ApplicationUser user, List<ScheduledJob> scheduledJobs) {
        // When the project property is off, the given list is returned as the same instance. When
        // it is on, only the jobs that permissionService reports the user may act on are kept.
        boolean hideInaccessibleSI = jiraPropertyService.getProjectBooleanProperty(
                projectId,
                JiraPropertyService.ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);

        if (hideInaccessibleSI) {
            scheduledJobs = permissionService.filterByHasActionsPermission(scheduledJobs, user, projectId);
        }
        return scheduledJobs;
    }

    private List<ScheduledJob> getScheduledJobList(List<ScheduledJobEntity> scheduledJobEntityList) {
        List<ScheduledJob> listToReturn = new ArrayList<>();

        for (ScheduledJobEntity scheduledJobEntity : scheduledJobEntityList) {
            listToReturn.add(getScheduledJob(scheduledJobEntity));
        }
        return listToReturn;
    }

    /**
     * Builds a lightweight model holding only id, calendar and triggers. A null trigger array
     * gives an empty immutable list, and a null entity gives null.
     */
    @Override
    public ScheduledJob getScheduledJobMin(ScheduledJobEntity entity) {
        if (entity == null) {
            return null;
        }

        Calendar calendar = null;
        if (entity.getCalendar() != null) {
            calendar = calendarService.getCalendar(entity.getCalendar());
        }

        TriggerEntity[] triggers = entity.getTriggers();
        List<Trigger> triggerList = Collections.emptyList();
        if (triggers != null) {
            triggerList = Arrays.stream(triggers)
                    .map(Trigger::new)
                    .collect(Collectors.toList());
        }

        return ScheduledJob.builder()
                .id(entity.getID())
                .calendar(calendar)
                .triggers(triggerList)
                .build();
    }

    @Override
    public Map<ScheduledJob, List<TriggerFutureFireTime>> getEntireScheduledJobs(final Map<ScheduledJob, List<TriggerFutureFireTime>> futureFireTimes) {
        // The keys are usually minimal jobs from readAllActiveMin. Their ids are used to load the
        // full entities in one DAO call.
        List<Integer> scheduledJobIds = futureFireTimes.keySet().stream()
                .map(ScheduledJob::getId)
                .collect(Collectors.toList());

        List<ScheduledJobEntity> entities = scheduledJobDao.read(scheduledJobIds);
        Map<Integer, ScheduledJob> entireSJMap = getScheduledJobList(entities)
                .stream()
                .collect(Collectors.toMap(ScheduledJob::getId, Function.identity()));

        // Each key is swapped for the full model with the same id, and its fire-time list is kept.
        // A key whose id has no stored entity maps to a null key.
        return futureFireTimes.entrySet().stream()
                .collect(Collectors.toMap(entry -> entireSJMap.get(entry.getKey().getId()), Map.Entry::getValue));
    }

    @Override
    public ScheduledJob getScheduledJob(ScheduledJobEntity entity) {
        if (entity == null) {
            return null;
        }

        Calendar calendar = null;
        if (entity.getCalendar() != null) {
            calendar = calendarService.getCalendar(entity.getCalendar());
        }

        List<Trigger> triggerList = new ArrayList<>();

        // The trigger array is iterated directly, so an entity with no triggers must return an
        // empty array, not null.
        for (TriggerEntity triggerEntity : entity.getTriggers()) {
            Trigger trigger = new Trigger(triggerEntity);
            triggerList.add(trigger);
        }

        // A job without a share row still gets a blank ScheduledJobShare, so callers never see a
        // null share. delete relies on its null id to skip it.
        ScheduledJobShare scheduledJobShare = new ScheduledJobShare();

        if (entity.getScheduledIssueShared() != null) {
            scheduledJobShare = new ScheduledJobShare(entity.getScheduledIssueShared());
        }

        AbstractScheduledIssue abstractScheduledIssue = null;
        List<SISubtask> subtasks = new ArrayList<>();

        // A linked scheduled issue takes precedence over a scheduled subtask. Only in the issue
        // case are SISubtask templates loaded; otherwise the subtask list stays empty.
        if (entity.getScheduledIssueEntity() != null) {
            abstractScheduledIssue = scheduledIssueService.getScheduledIssue(entity.getScheduledIssueEntity());

            SISubtaskEntity[] subtaskEntities = entity.getSubtasks();
            if (subtaskEntities != null) {
                for (SISubtaskEntity subtaskEntity : subtaskEntities) {
                    SISubtask subtask = scheduledIssueService.getSISubtask(subtaskEntity);
                    subtasks.add(subtask);
                }
            }

        } else if (entity.getScheduledSubtask() != null) {
            abstractScheduledIssue = scheduledIssueService.getScheduledSubtask(entity.getScheduledSubtask());
        }

        return ScheduledJob.builder()
                .id(entity.getID())
                .name(entity.getName())
                .description(entity.getDescription())
                .projectId(entity.getProjectId())
                .disabled(entity.isDisabled())
                .calendar(calendar)
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .modifiedBy(entity.getModifiedBy())
                .modifiedAt(entity.getModifiedAt())
                .fireCount(entity.getFireCount())
                .previousFireTime(entity.getPrevFireTime())
                .triggers(triggerList)
                .share(scheduledJobShare)
                .scheduledIssue(abstractScheduledIssue)
                .subtasks(subtasks)
                .build();
    }

    @Override
    public List<ScheduledJob> readByName(String scheduledJobName) {
        // Unlike scheduledJobNameExist, this search is not limited to one project.
        return getScheduledJobList(scheduledJobDao.readByName(scheduledJobName));
    }

    @Override
    public boolean checkAccessForLoggedUser(ScheduledJob scheduledJob) {
        Long projectId = scheduledJob.getProjectId();
        // Access is granted to everyone unless the project hides inaccessible scheduled issues. In
        // that case the decision is made by permissionService for the current user.
        boolean isHideInaccessibleIssuesEnabled = jiraPropertyService.getProjectBooleanProperty(
                projectId,
                JiraPropertyService.ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);

        if (isHideInaccessibleIssuesEnabled) {
            return permissionService.hasPermissionForCurrentUser(scheduledJob);
        }

        return true;
    }

    @Override
    public int countForProject(Long projectId) {
        return scheduledJobDao.countForProject(projectId);
    }

    @Override
    public int countForAll() {
        return scheduledJobDao.countForAll();
    }

    @Override
    public ScheduledJobShare getSJShareForNewScheduledJob(Long projectId) {
        // Lookup order: the project default is used only when the global property allows editing
        // shares in project settings. Otherwise, or when the project has no default, the global
        // default is used, and failing that a blank share. For example, with the property off, a
        // project default is ignored even if it exists.
        boolean shareEditableInProjectSettings = jiraPropertyService.getGlobalBooleanPropertyValue(JiraPropertyService.GlobalBooleanProperty.ENABLE_SJ_SHARE_SETTINGS_EDITABLE);

        if (shareEditableInProjectSettings) {
            Optional<ScheduledJobShare> projectDefaultSJShareOpt = getProjectDefaultSJShare(projectId);
            if (projectDefaultSJShareOpt.isPresent()) {
                return projectDefaultSJShareOpt.get();
            }
        }

        final Optional<ScheduledJobShare> globalDefaultSJShare = getGlobalDefaultSJShare();
        return globalDefaultSJShare.orElse(new ScheduledJobShare());
    }

    @Override
    public ScheduledJobShare restoreDefaultProjectSJShare(Long projectId) {

        // The share object is freshly built from the global default row, or is blank if none
        // exists. Saving it as the project default assigns new ids to it and to its children.
        final Optional<ScheduledJobShare> globalDefaultShareOpt = getGlobalDefaultSJShare();
        final ScheduledJobShare newDefaultShare = globalDefaultShareOpt.orElse(new ScheduledJobShare());

        return updateProjectDefaultSJShare(projectId, newDefaultShare);
    }

    @Override
    public List<ScheduledJob> updateScheduledJobsState(final List<ScheduledJob> scheduledJobs, final boolean targetDisabledState) {
        // Each job is flagged and then saved through update, so its triggers are also deleted and
        // recreated. The caller's objects are modified in place and returned.
        scheduledJobs.forEach(scheduledJob -> {
            scheduledJob.setDisabled(targetDisabledState);
            update(scheduledJob);
        });
        return scheduledJobs;
    }

    @Override
    public String getClonePrefix() {
        // Reads Jira's "jira.clone.prefix" application property through ApplicationProperties'
        // default-backed lookup, for use as a default clone name prefix.
        return applicationProperties.getDefaultBackedString("jira.clone.prefix");
    }


    @Override
    public List<Project> getProjectsWithScheduledJob() {
        // The project ids are distinct because they come as a Set. Projects that ProjectManager no
        // longer finds come back as null and are dropped by the filter.
        final Set<Long> projectIds = scheduledJobDao.readAllProjectIds();
        return projectIds.stream()
                .map(projectManager::getProjectObj)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
