package pl.com.tt.thescheduler.backup.logic;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static java.util.Optional.ofNullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.backup.model.FieldElement;
import pl.com.tt.thescheduler.backup.model.ParamElement;
import pl.com.tt.thescheduler.backup.model.ScheduledIssueElement;
import pl.com.tt.thescheduler.backup.model.SharedSIElement;
import pl.com.tt.thescheduler.backup.model.TheSchedulerBackup;
import pl.com.tt.thescheduler.backup.model.TheSchedulerData;
import pl.com.tt.thescheduler.backup.model.TriggerElement;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Field;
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
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.jobrunners.JobScheduler;

@Component
public class ImportLogic
{
    private final JobScheduler jobScheduler;
    private ScheduledIssueService scheduledIssueService;
    private ScheduledJobService scheduledJobService;
    private GroupManager groupManager;
    private ProjectRoleManager projectRoleManager;
    private UserManager userManager;

    @Autowired
    public ImportLogic(
            JobScheduler jobScheduler,
            @ComponentImport GroupManager groupManager,
            @ComponentImport ProjectRoleManager projectRoleManager,
            ScheduledIssueService scheduledIssueService,
            ScheduledJobService scheduledJobService,
            @ComponentImport UserManager userManager
    ) {
        this.jobScheduler = jobScheduler;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.scheduledIssueService = scheduledIssueService;
        this.scheduledJobService = scheduledJobService;
        this.userManager = userManager;
    }

    public Map<String,Collection<String>> restore(Object backup, List<String> selectedList) throws Exception
    {
        List<String> listOfDuplicatedScheduledIssues = new ArrayList<>();
        Map<String,Collection<String>> restoreInfoMap = prepareMap();
        if (backup instanceof TheSchedulerBackup)
        {
            TheSchedulerBackup tsBackup = (TheSchedulerBackup)backup;
            TheSchedulerData tsData = tsBackup.getTheSchedulerData();
            List<ScheduledIssueElement> scheduledIssueElements = tsData.getScheduledIssueElement();

            for (ScheduledIssueElement scheduledIssueElement : scheduledIssueElements)
            {
                // selectedList holds project ids as strings. A project id of 10000 matches only
                // the entry "10000".
                if (selectedList.contains(String.valueOf(scheduledIssueElement.getProjectId())))
                {
                    // A job whose name already exists in the same project is not overwritten. Its
                    // name is reported instead, and the restore continues with the next element.
                    if (!scheduledJobService.scheduledJobNameExist(scheduledIssueElement.getName(), scheduledIssueElement.getProjectId()))
                    {
                        ScheduledJob scheduledJob = translateScheduledJob(scheduledIssueElement, restoreInfoMap);
                        // The issue and subtasks are read from the translated job before the
                        // reassignment below, which replaces it with the instance returned by
                        // create. Only that returned instance supplies the id used from here on.
                        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
                        List<SISubtask> subtasks = scheduledJob.getSubtasks();
                        // The job is persisted first because its id is needed to attach the issue,
                        // link the subtasks and schedule it.
                        scheduledJob = scheduledJobService.create(scheduledJob);
                        scheduledIssueService.create(scheduledIssue, scheduledJob.getId());
                        if (subtasks != null) {
                            for (SISubtask subtask : subtasks) {
                                // Subtasks are tied to the job only through this parent id. They
                                // are created with a null job id.
                                subtask.setParentSI(scheduledJob.getId());
                                scheduledIssueService.create(subtask, null);
                            }
                            // This runs once, after every subtask exists. It does not run when the
                            // job has no subtask list.
                            scheduledIssueService.fixSISubtaskSequence(scheduledJob.getId());
                        }
                        // Scheduling comes last, so the job only runs after its issue and subtasks
                        // are stored.
                        jobScheduler.scheduleJob(scheduledJob.getId());
                    } else {
                        listOfDuplicatedScheduledIssues.add(scheduledIssueElement.getName());
                    }
                }
            }
            // Besides the three ignored-name sets from prepareMap, the result carries the
            // duplicate names under this key. The same name can appear more than once in that
            // list.
            restoreInfoMap.put("DUPLICATED_SI_LIST",listOfDuplicatedScheduledIssues);
            return restoreInfoMap;
        }
        else
        {
            // Any other backup type is rejected before anything is created.
            throw new Exception("Fatal error: Backup type mismatch.");
        }
    }

    /**
     * Sets are used so that a user, group or role missing from several jobs is reported once.
     */
    private Map<String, Collection<String>> prepareMap()
    {
        Map map = new HashMap<String,Collection<String>>();
        map.put("IGNORED_USERS", new HashSet<String>());
        map.put("IGNORED_GROUPS", new HashSet<String>());
        map.put("IGNORED_ROLES", new HashSet<String>());
        return map;
    }


    private ScheduledJob translateScheduledJob(ScheduledIssueElement scheduledIssueElement, Map<String,Collection<String>> restoreInfoMap)
    {
        ScheduledJob.ScheduledJobBuilder scheduledJobBuilder = ScheduledJob.builder();
        AbstractScheduledIssue.Builder scheduledIssueBuilder;
        // A job stored as a subtask keeps its parent issue id. Only the non-subtask branch below
        // restores SISubtask entries.
        if (scheduledIssueElement.isCreateAsSubtask()) {
            ScheduledSubtask.Builder subtaskBuilder = new ScheduledSubtask.Builder();
            subtaskBuilder.setParentIssueId(scheduledIssueElement.getParentIssueId());
            scheduledIssueBuilder = subtaskBuilder;
        } else {
            scheduledIssueBuilder = new ScheduledIssue.Builder();
        }

        scheduledJobBuilder.name(scheduledIssueElement.getName());
        scheduledJobBuilder.createdBy(scheduledIssueElement.getCreatedBy());
        scheduledJobBuilder.description(scheduledIssueElement.getDescription());
        scheduledJobBuilder.disabled(scheduledIssueElement.isDisabled());

        scheduledIssueBuilder.setIncreasePriority(scheduledIssueElement.isIncreasePriority());
        scheduledIssueBuilder.setCreateWhenResolution(scheduledIssueElement.isCreateWhenResolution());
        scheduledIssueBuilder.setCreateWhenPriorityHasMaxValue(scheduledIssueElement.isCreateWhenPriorityHasMaxValue());
        scheduledIssueBuilder.setProjectId(scheduledIssueElement.getProjectId());
        scheduledIssueBuilder.setIssueTypeId(scheduledIssueElement.getIssueTypeId());
        scheduledJobBuilder.projectId(scheduledIssueElement.getProjectId());
        // The backup stores the link type as an ordinal. Reordering or removing constants of
        // CreateLinkedType changes what old backups restore to. An index outside the range throws
        // ArrayIndexOutOfBoundsException.
        scheduledIssueBuilder.setCreateLinked(IssuesInterface.CreateLinkedType.values()[scheduledIssueElement.getCreateLinked()]);
        scheduledIssueBuilder.setIssueLinkTypeId(scheduledIssueElement.getIssueLinkTypeId());

        // An invalid trigger throws here and ends the whole restore. Jobs from earlier elements in
        // the loop have already been created and scheduled by then.
        final List<Trigger> triggers = scheduledIssueElement.getTriggerElement().stream().map(this::translateTrigger).collect(Collectors.toList());
        scheduledJobBuilder.triggers(triggers);

        final List<FieldElement> fieldElements = scheduledIssueElement.getFieldElement();
        for (FieldElement fieldElement: fieldElements) {
            scheduledIssueBuilder.addField(translateField(fieldElement));
        }

        final List<ParamElement> paramElements = scheduledIssueElement.getParamElement();
        for (ParamElement paramElement: paramElements) {
            scheduledIssueBuilder.addParam(translateParam(paramElement));
        }


        // Names that cannot be resolved while building the share are added to restoreInfoMap
        // rather than failing the job.
        scheduledJobBuilder.share(translateSharedSI(scheduledIssueElement.getSharedSIElement(), restoreInfoMap));

        ScheduledJob scheduledJob = scheduledJobBuilder.build();
        AbstractScheduledIssue scheduledIssue;
        if (scheduledIssueBuilder instanceof ScheduledSubtask.Builder) {
            scheduledIssue = ((ScheduledSubtask.Builder) scheduledIssueBuilder).build();
        } else {
            scheduledIssue = ((ScheduledIssue.Builder) scheduledIssueBuilder).build();

            final List<SISubtask> subtasks = scheduledIssueElement.getSISubtaskElement().stream().map(siSubtaskElement -> {
                SISubtask.Builder subtaskBuilder = new SISubtask.Builder();
                subtaskBuilder.setProjectId(siSubtaskElement.getProjectId());
                subtaskBuilder.setIssueTypeId(siSubtaskElement.getIssueTypeId());

                for (FieldElement subtaskFieldElement: siSubtaskElement.getFieldElement()) {
                    subtaskBuilder.addField(translateField(subtaskFieldElement));
                }

                for (ParamElement subtaskParamElement: siSubtaskElement.getParamElement()) {
                    subtaskBuilder.addParam(translateParam(subtaskParamElement));
                }

                return subtaskBuilder.build();
            }).collect(Collectors.toList());

            scheduledJob.setSubtasks(subtasks);
        }
        scheduledJob.setScheduledIssue(scheduledIssue);

        return scheduledJob;
    }

    private Trigger translateTrigger(TriggerElement triggerElement)
    {
        Trigger.TriggerBuilder triggerBuilder = Trigger.builder();

        // A missing trigger type falls back to CRON. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        TriggerEntity.TriggerType triggerType = TriggerEntity.TriggerType.valueOf(ofNullable(triggerElement.getTriggerType()).orElse(TriggerEntity.TriggerType.CRON.toString()));
        triggerBuilder.triggerType(triggerType);
        // Without a stored zone, the trigger uses the server's default zone. TimeZone.getTimeZone
        // maps an unrecognised id to GMT rather than failing.
        String timeZoneId = triggerElement.getTimeZoneId().orElse(TimeZone.getDefault().getID());
        triggerBuilder.timeZone(TimeZone.getTimeZone(timeZoneId));

        // Required values depend on the type. CRON needs a cron expression, and its dates are
        // optional. INTERVAL needs the interval type, the divider and a start date. RUN_ONCE needs
        // an execution date. WORKFLOW values are copied without checks.
        if (triggerType.equals(TriggerEntity.TriggerType.CRON)) {
            triggerBuilder.cronExpression(ofNullable(triggerElement.getCronExpression()).orElseThrow(() -> new IllegalArgumentException("Missing cronExpression")));
            triggerBuilder.startDate(ofNullable(triggerElement.getStartDate()).map(Timestamp::new).orElse(null));
            triggerBuilder.endDate(ofNullable(triggerElement.getEndDate()).map(Timestamp::new).orElse(null));
        } else if (triggerType.equals(TriggerEntity.TriggerType.INTERVAL)) {
            triggerBuilder.intervalType(TriggerEntity.IntervalType.valueOf(ofNullable(triggerElement.getIntervalType()).orElseThrow(() -> new IllegalArgumentException("Missing intervalType"))));
            triggerBuilder.intervalDivider(ofNullable(triggerElement.getIntervalDivider()).orElseThrow(() -> new IllegalArgumentException("Missing intervalDivider")));
            triggerBuilder.startDate(ofNullable(triggerElement.getStartDate()).map(Timestamp::new).orElseThrow(() -> new IllegalArgumentException("Missing startDate")));
            triggerBuilder.endDate(ofNullable(triggerElement.getEndDate()).map(Timestamp::new).orElse(null));
        } else if (triggerType.equals(TriggerEntity.TriggerType.RUN_ONCE)) {
            triggerBuilder.executionDate(ofNullable(triggerElement.getExecutionDate()).map(Timestamp::new).orElseThrow(() -> new IllegalArgumentException("Missing executionDate")));
        } else if (triggerType.equals(TriggerEntity.TriggerType.WORKFLOW)) {
            triggerBuilder.workflowTriggerIssueTypeId(triggerElement.getWorkflowTriggerIssueTypeId());
            triggerBuilder.executeOnAllSourceStatuses(triggerElement.getExecuteOnAllSourceStatuses());
            triggerBuilder.sourceStatusId(triggerElement.getSourceStatusId());
            triggerBuilder.executeOnAllTargetStatuses(triggerElement.getExecuteOnAllTargetStatuses());
            triggerBuilder.targetStatusId(triggerElement.getTargetStatusId());
        }

        // A missing flag is treated as false.
        triggerBuilder.skipScheduledExecutionAfterManual(ofNullable(triggerElement.getSkipScheduledExecutionAfterManual()).orElse(false));

        return triggerBuilder.build();
    }

    private Field translateField(FieldElement fieldElement)
    {
        return new Field(fieldElement.getFieldName(), fieldElement.getFieldClassName());
    }

    private Param translateParam(ParamElement paramElement)
    {
        return new Param(paramElement.getParamName(), paramElement.getParamValue());
    }

    private ScheduledJobShare translateSharedSI(SharedSIElement sharedSIElement, Map<String,Collection<String>> restoreInfoMap)
    {
        ScheduledJobShare sharedSI = new ScheduledJobShare();

        // Without a share element, the job gets a ScheduledJobShare with none of its values set.
        if (sharedSIElement != null)
        {
            sharedSI.setEveryone(sharedSIElement.isSharedToEveryone());
            sharedSI.setLead(sharedSIElement.isSharedToLead());
            sharedSI.setGroups(translateGroups(sharedSIElement, restoreInfoMap));
            sharedSI.setUsers(translateUsers(sharedSIElement, restoreInfoMap));
            sharedSI.setRoles(translateRoles(sharedSIElement, restoreInfoMap));
        }

        return sharedSI;
    }

    /**
     * Groups come as a comma-separated list of names. Each name is trimmed, and blank entries are
     * skipped. Only groups that exist on this instance are kept. For example, "dev, ,qa" keeps
     * "dev" and "qa" if both exist.
     */
    private List<SharedGroup> translateGroups(SharedSIElement sharedSIElement, Map<String,Collection<String>> restoreInfoMap)
    {
        List<String> ignoredGroups = new LinkedList<>();
        List<SharedGroup> groups = new LinkedList<>();

        for (String name : sharedSIElement.getSharedGroups().split(","))
        {
            if (name != null && !name.trim().isEmpty())
            {
                if (groupManager.groupExists(name.trim()))
                {
                    groups.add(new SharedGroup(name.trim()));
                } else {
                    ignoredGroups.add(name.trim());
                }
            }
        }

        ignoredGroups.removeAll(Collections.singleton(" "));
        restoreInfoMap.get("IGNORED_GROUPS").addAll(ignoredGroups);
        return groups;
    }

    private List<SharedUser> translateUsers(SharedSIElement sharedSIElement, Map<String,Collection<String>> restoreInfoMap)
    {
        List<String> ignoredUsers = new LinkedList<>();
        List<SharedUser> users = new LinkedList<>();

        // Users are matched by user key, not by user name.
        String[] userKeys = sharedSIElement.getSharedUsers().split(",");

        for (String userKey : userKeys)
        {
            if (StringUtils.isNotBlank(userKey))
            {
                userKey = userKey.trim();
                if (userManager.getUserByKey(userKey) != null) {
                    users.add(new SharedUser(userKey));
                } else {
                    ignoredUsers.add(userKey);
                }
            }
        }

        ignoredUsers.removeAll(Collections.singleton(" "));
        restoreInfoMap.get("IGNORED_USERS").addAll(ignoredUsers);
        return users;
    }

    private List<SharedRole> translateRoles(SharedSIElement sharedSIElement, Map<String,Collection<String>> restoreInfoMap)
    {
        List<String> ignoredRoles = new LinkedList<>();
        List<SharedRole> roles = new LinkedList<>();

        for (String name : sharedSIElement.getSharedRoles().split(","))
        {
            if (name != null && !name.trim().isEmpty())
            {
                // Roles are looked up by name but stored by id, so the restored share follows the
                // role id on this instance.
                ProjectRole projectRole = projectRoleManager.getProjectRole(name.trim());
                if (projectRole != null) {
                    roles.add(new SharedRole(projectRole.getId()));
                } else {
                    ignoredRoles.add(name.trim());
                }
            }
        }

        ignoredRoles.removeAll(Collections.singleton(" "));
        restoreInfoMap.get("IGNORED_ROLES").addAll(ignoredRoles);
        return roles;
    }
}
