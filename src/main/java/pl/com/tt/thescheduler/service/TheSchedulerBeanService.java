/*
 * Converts between the scheduler's model objects (scheduled jobs, subtasks, triggers, fields,
 * params, shares, calendars, statuses) and the bean classes used to exchange that data, and builds
 * read-only beans for fire history, future-fire previews, project statistics and plugin settings.
 * Model-to-bean methods add display data looked up in Jira: user names and avatars, dates
 * formatted in the viewer's or the trigger's time zone, validation results, permission flags and
 * next fire times. Bean-to-model methods rebuild domain objects through their builders, turning
 * role names back into role ids. The future-fire preview replays upcoming trigger times against a
 * throwaway issue to predict each run's due date and action.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.CalendarBean;
import pl.com.tt.thescheduler.beans.CalendarDateBean;
import pl.com.tt.thescheduler.beans.CalendarListBean;
import pl.com.tt.thescheduler.beans.CreatedIssueBean;
import pl.com.tt.thescheduler.beans.FieldBean;
import pl.com.tt.thescheduler.beans.FireHistoryEntryBean;
import pl.com.tt.thescheduler.beans.FutureFireBean;
import pl.com.tt.thescheduler.beans.GlobalBooleanPropertyBean;
import pl.com.tt.thescheduler.beans.GlobalPropertiesBean;
import pl.com.tt.thescheduler.beans.IssueFieldBean;
import pl.com.tt.thescheduler.beans.ParamBean;
import pl.com.tt.thescheduler.beans.ProjectBean;
import pl.com.tt.thescheduler.beans.ProjectPropertiesBean;
import pl.com.tt.thescheduler.beans.ProjectRoleBean;
import pl.com.tt.thescheduler.beans.ProjectStatisticsBean;
import pl.com.tt.thescheduler.beans.ProjectsStatisticsBean;
import pl.com.tt.thescheduler.beans.SISubtaskBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueShareBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueValidationResultBean;
import pl.com.tt.thescheduler.beans.SharedUserBean;
import pl.com.tt.thescheduler.beans.StatusBean;
import pl.com.tt.thescheduler.beans.TransitionSourceBean;
import pl.com.tt.thescheduler.beans.TriggerBean;
import pl.com.tt.thescheduler.beans.TriggerFutureFireTimeBean;
import pl.com.tt.thescheduler.beans.TriggerValidationResultBean;
import pl.com.tt.thescheduler.beans.UserBean;
import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.fields.DueDateFieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.interpolation.FireHistoryVariables;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.CalendarDate;
import pl.com.tt.thescheduler.model.CreatedIssue;
import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.IssueField;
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
import pl.com.tt.thescheduler.model.ao.CalendarEntity;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

/**
 * Registered as a Spring component; its fields are the injected collaborators plus constants, and
 * no method writes to a field after construction, so calls carry no state from one to the next
 * apart from what the collaborators themselves keep.
 */
@Component
public class TheSchedulerBeanService {
    private static final Logger log = LoggerFactory.getLogger(TheSchedulerBeanService.class);

    /**
     * Used with the minute constant to split a time zone's millisecond offset into whole hours and
     * leftover minutes when the UTC suffix is built.
     */
    public static final int MILLISECONDS_IN_HOUR = 1000 * 60 * 60;
    public static final int MILLISECONDS_IN_MINUTE = 1000 * 60;
    /**
     * Value put into a bean's assignee when the configured assignee is null or already equals this
     * value, so the caller can tell "automatic" apart from a real user name.
     */
    public static final String ASSIGNEE_AUTOMATIC_FIELD_VALUE = "-1";
    /**
     * Value put into a bean's assignee when the configured assignee is an empty string, which the
     * assignee branches treat as "unassigned".
     */
    public static final String ASSIGNEE_UNASSIGNED_FIELD_VALUE = "-2";

    /**
     * Checked together with the CREATE_ISSUES project permission; both must pass before the clone
     * flag is set on a scheduled issue bean.
     */
    private final AccessManagerService accessManagerService;

    /**
     * Turns calendar dates into strings for CalendarDateBean and parses them back, so the two
     * directions stay in the same text format.
     */
    private final CalendarService calendarService;

    /**
     * Fills the summary and description templates with creation date, due date and fire count for
     * the future-fire preview.
     */
    private final InterpolationService interpolationService;

    /**
     * Produces the validation results that are copied into scheduled issue and subtask beans; the
     * job-level result also feeds the state calculation.
     */
    private ValidationService validationService;

    private ScheduledJobService scheduledJobService;

    /**
     * Supplies the due date field wrapper that the future-fire simulation uses to compute each
     * predicted due date from the stored params.
     */
    private FieldWrapperHelper fieldWrapperHelper;

    /**
     * Reads display values (summary, description, issue type, priority, reporter, assignee,
     * project name and key) out of a scheduled issue's params and formats timestamps for display.
     */
    private IssueFieldParamService issueFieldParamHelper;

    private ProjectManager projectManager;

    private AvatarService avatarService;

    private PriorityManager priorityManager;

    private DateTimeFormatterFactory dateTimeFormatterFactory;

    private IssueFactory issueFactory;

    private IssueManager issueManager;

    private FieldManager fieldManager;

    private JiraAuthenticationContext jiraAuthenticationContext;

    private FieldLayoutManager fieldLayoutManager;

    private LocaleManager localeManager;

    private PermissionManager permissionManager;

    private ProjectRoleManager projectRoleManager;

    /**
     * Gives the job state shown in beans and, during future-fire simulation, the action each
     * predicted run would take.
     */
    private ScheduledJobExecutionService scheduledJobExecutionService;

    private UserManager userManager;
    
    /**
     * Source of trigger expressions, their summaries and the next fire times of single triggers
     * and whole jobs.
     */
    private TriggerService triggerService;
    
    private I18nHelper i18nHelper;

    /**
     * Reads the global and per-project plugin settings copied into the properties beans.
     */
    private JiraPropertyService jiraPropertyService;
    
    /**
     * Counts and filters issues recorded as created by the scheduler, skipping ones that no longer
     * exist, for statistics and fire history.
     */
    private CreatedIssueService createdIssueService;
    
    private StatusManager statusManager;
    
    /**
     * Decides the manage, share and access flags for the logged-in user on a given scheduled job.
     */
    private PermissionService permissionService;


    @Autowired
    public TheSchedulerBeanService(AccessManagerService accessManagerService,
            CalendarService calendarService,
            InterpolationService interpolationService,
            ValidationService validationService, ScheduledJobService scheduledJobService,
            FieldWrapperHelper fieldWrapperHelper, IssueFieldParamService issueFieldParamHelper,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport AvatarService avatarService,
            @ComponentImport PriorityManager priorityManager,
            @ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
            @ComponentImport IssueFactory issueFactory,
            @ComponentImport IssueManager issueManager,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport FieldLayoutManager fieldLayoutManager,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport ProjectRoleManager projectRoleManager,
            ScheduledJobExecutionService scheduledJobExecutionService,
            @ComponentImport UserManager userManager,
            TriggerService triggerService, 
            @ComponentImport I18nHelper i18nHelper,
            JiraPropertyService jiraPropertyService,
            CreatedIssueService createdIssueService,
            StatusManager statusManager,
            PermissionService permissionService) {
        this.avatarService = avatarService;
        this.priorityManager = priorityManager;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.fieldLayoutManager = fieldLayoutManager;
        this.localeManager = localeManager;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.projectRoleManager = projectRoleManager;
        this.accessManagerService = accessManagerService;
        this.calendarService = calendarService;
        this.triggerService = triggerService;
        this.projectManager = projectManager;
        this.i18nHelper = i18nHelper;
        this.jiraPropertyService = jiraPropertyService;
        this.scheduledJobService = scheduledJobService;
        this.validationService = validationService;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.scheduledJobExecutionService = scheduledJobExecutionService;
        this.createdIssueService = createdIssueService;
        this.interpolationService = interpolationService;
        this.statusManager = statusManager;
        this.permissionService = permissionService;
    }

    /**
     * Tworzy ScheduledIssueBean na podstawie ScheduledJob
     *
     * @param scheduledJob SI
     * @return ScheduledIssueBean
     */
    public ScheduledIssueBean getScheduledIssueBean(ScheduledJob scheduledJob) {
        // Builds the full bean for one job: identity, calendar, validation and state, creator and
        // modifier with avatars, fire times, triggers, permission flags and, when an issue
        // template exists, the template details. The time is taken once here so the state check
        // works against a single instant.
        Timestamp currentTime = new Timestamp(new Date().getTime());

        ScheduledIssueBean scheduledIssueBean = new ScheduledIssueBean();
        // A null job yields an empty bean rather than null, so list conversions never hold null
        // entries.
        if (scheduledJob != null) {
            scheduledIssueBean.setId(scheduledJob.getId());
            scheduledIssueBean.setName(scheduledJob.getName());
            scheduledIssueBean.setDescription(scheduledJob.getDescription());
            scheduledIssueBean.setDisabled(scheduledJob.getDisabled());
            
            Calendar calendar = scheduledJob.getCalendar();
            if (calendar != null) {
                scheduledIssueBean.setCalendar(getCalendarBean(calendar));
            }

            scheduledIssueBean.setProjectId(scheduledJob.getProjectId());
            scheduledIssueBean.setProjectName(issueFieldParamHelper.getProjectName(scheduledJob.getProjectId()));
            scheduledIssueBean.setProjectKey(issueFieldParamHelper.getProjectKey(scheduledJob.getProjectId()));

            // Validation runs before the state check because its result is passed into
            // checkScheduledJobState.
            ScheduledIssueValidationResult scheduledIssueValidationResult = validationService.validateScheduledJob(scheduledJob);
            ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = getScheduledIssueValidationResultBean(scheduledIssueValidationResult);
            scheduledIssueBean.setValidationResult(scheduledIssueValidationResultBean);
            scheduledIssueBean.setState(scheduledJobExecutionService.checkScheduledJobState(scheduledJob,
                    scheduledIssueValidationResult, currentTime));
        
            ApplicationUser creator = issueFieldParamHelper.getSJCreator(scheduledJob);
            String createdByName = null;
            String createdByFullName = null;
            String createdByAvatar = null;
            // When no creator is found, name, display name and avatar stay null instead of the
            // call failing.
            if (creator != null) {
                createdByName = creator.getName();
                createdByFullName = creator.getDisplayName();
                createdByAvatar = avatarService.getAvatarAbsoluteURL(creator, creator, Avatar.Size.SMALL).toString();
            }
            scheduledIssueBean.setCreatedBy(createdByName);
            scheduledIssueBean.setCreatedByFullName(createdByFullName);
            scheduledIssueBean.setCreatedByAvatar(createdByAvatar);
            scheduledIssueBean.setCreatedAt(scheduledJob.getCreatedAt());
            scheduledIssueBean.setCreatedAtFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getCreatedAt()));

            ApplicationUser modifiedBy = issueFieldParamHelper.getSJModifier(scheduledJob);
            String modifiedByName = null;
            String modifiedByFullName = null;
            String modifiedByAvatar = null;
            if (modifiedBy != null) {
                modifiedByName = modifiedBy.getName();
                modifiedByFullName = modifiedBy.getDisplayName();
                modifiedByAvatar = avatarService.getAvatarAbsoluteURL(modifiedBy, modifiedBy, Avatar.Size.SMALL).toString();
            }
            scheduledIssueBean.setModifiedBy(modifiedByName);
            scheduledIssueBean.setModifiedByFullName(modifiedByFullName);
            scheduledIssueBean.setModifiedByAvatar(modifiedByAvatar);
            scheduledIssueBean.setModifiedAt(scheduledJob.getModifiedAt());
            scheduledIssueBean.setModifiedAtFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getModifiedAt()));

            scheduledIssueBean.setPrevFireTime(scheduledJob.getPreviousFireTime());
            scheduledIssueBean.setPrevFireTimeFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getPreviousFireTime()));
            // The trigger service returns Optionals; an empty one (for example, no future firing)
            // is stored as null in both the raw and formatted next fire time.
            scheduledIssueBean.setNextFireTime(triggerService.getNextFireTimeForScheduledJob(scheduledJob).orElse(null));
            scheduledIssueBean.setNextFireTimeFormatted(triggerService.getFormattedNextFireTimeForScheduledJob(scheduledJob).orElse(null));
            scheduledIssueBean.setFireCount(scheduledJob.getFireCount());

            List<Trigger> triggers = scheduledJob.getTriggers();
            List<TriggerBean> triggerBeans = getTriggerBeans(triggers);
            scheduledIssueBean.setTriggers(triggerBeans);
            
            // The flag is true when at least one trigger skips the scheduled run after a manual
            // one and has no recent manual execution recorded.
            scheduledIssueBean.setAnyTriggerSkipping(false);
            if (triggerBeans.stream().anyMatch(triggerBean -> triggerBean.isSkipScheduledExecutionAfterManual() &&
                                                              !triggerBean.isRecentManualExecutionSj())) {
                scheduledIssueBean.setAnyTriggerSkipping(true);
            }
            
            // Asks whether, among the next six fire times, at least three consecutive gaps are
            // shorter than sixty minutes; see getTriggersPerformanceIssues for the counting.
            scheduledIssueBean.setTriggerPerformanceIssues(getTriggersPerformanceIssues(scheduledJob, 60, 5, 3));

            ScheduledIssueShareBean sharedSIBean = getSharedSIBean(scheduledJob.getShare());
            scheduledIssueBean.setScheduledIssueShareBean(sharedSIBean);

            ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();

            Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
            // Manage rights come from the permission service; clone rights need that as well as
            // create-issue rights in the job's project.
            Boolean hasActionsPermission = permissionService.hasActionsPermission(currentUser, scheduledJob);
            Boolean hasCreateIssuePermission = false;
            // If the project no longer exists the create-issue check is skipped and stays false,
            // so cloning is not offered.
            if (project != null) {
                hasCreateIssuePermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, currentUser)
                                           && accessManagerService.hasPluginAccessPermission(currentUser.getKey(), project.getKey());
            }

            scheduledIssueBean.setHasClonePermission(hasActionsPermission && hasCreateIssuePermission);
            // Share rights follow a separate check on admin, project administrator or creator of
            // the job, independent of the manage flag.
            scheduledIssueBean.setHasSharePermission(permissionService.isAdminOrProjectAdministerOrCreator(currentUser, scheduledJob));
            scheduledIssueBean.setHasManagePermission(hasActionsPermission);

            // Everything below describes the issue template and is left unset when the job has no
            // scheduled issue.
            if (scheduledJob.getScheduledIssue() != null) {
                AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();

                scheduledIssueBean.setIncreasePriority(scheduledIssue.isIncreasePriority());
                scheduledIssueBean.setCreateWhenResolution(scheduledIssue.getCreateWhenResolution());
                scheduledIssueBean.setCreateWhenPriorityHasMaxValue(scheduledIssue.getCreateWhenPriorityHasMaxValue());

                scheduledIssueBean.setSummary(issueFieldParamHelper.getSummary(scheduledIssue));
                scheduledIssueBean.setIssueDescription(issueFieldParamHelper.getDescription(scheduledIssue));

                scheduledIssueBean.setIssueTypeId(scheduledIssue.getIssueTypeId());
                scheduledIssueBean.setIssueTypeName(issueFieldParamHelper.getIssueTypeName(scheduledIssue));
                scheduledIssueBean.setIssueTypeIcon(issueFieldParamHelper.getIssueTypeIcon(scheduledIssue));
                scheduledIssueBean.setPriorityName(issueFieldParamHelper.getPriorityName(scheduledIssue));
                scheduledIssueBean.setPriorityIcon(issueFieldParamHelper.getPriorityIcon(scheduledIssue));

                // A ScheduledSubtask template makes the job create subtasks; its parent is looked
                // up so the bean can show the parent key.
                if (scheduledIssue instanceof ScheduledSubtask) {
                    scheduledIssueBean.setCreateAsSubtask(true);

                    Long parentIssueId = ((ScheduledSubtask) scheduledIssue).getParentIssueId();
                    Issue parentIssue = issueManager.getIssueObject(parentIssueId);
                    // If the parent issue was deleted, parent id and key are both left unset
                    // rather than showing an id without a key.
                    if (parentIssue != null) {
                        scheduledIssueBean.setParentIssueId(parentIssueId);
                        scheduledIssueBean.setParentIssueKey(parentIssue.getKey());
                    }
                } else {
                    scheduledIssueBean.setCreateAsSubtask(false);
                }

                ApplicationUser reporter = issueFieldParamHelper.getReporter(scheduledIssue);
                String reporterName;
                String reporterFullName;
                String reporterAvatar;
                // With no reporter configured, the creator's name, display name and avatar are
                // shown instead.
                if (reporter != null) {
                    reporterName = reporter.getName();
                    reporterFullName = reporter.getDisplayName();
                    reporterAvatar = avatarService.getAvatarAbsoluteURL(reporter, reporter, Avatar.Size.SMALL).toString();
                } else {
                    reporterName = createdByName;
                    reporterFullName = createdByFullName;
                    reporterAvatar = avatarService.getAvatarAbsoluteURL(creator, creator, Avatar.Size.SMALL).toString();
                }
                scheduledIssueBean.setReporter(reporterName);
                scheduledIssueBean.setReporterFullName(reporterFullName);
                scheduledIssueBean.setReporterAvatar(reporterAvatar);

                String assigneeName = null;
                String assigneeFullName = null;
                String assigneeAvatar = null;
                String assigneeId = issueFieldParamHelper.getAssigneeName(scheduledIssue);

                // Assignee decoding: null or the automatic value gives the automatic marker; an
                // empty string gives the unassigned marker; any other value is resolved to a user,
                // and if that user no longer exists all three assignee fields stay null.
                if (assigneeId != null && !assigneeId.equals(ASSIGNEE_AUTOMATIC_FIELD_VALUE)) {
                    if (assigneeId.isEmpty()) { // skonfigurowany UNASSIGNED
                        assigneeName = ASSIGNEE_UNASSIGNED_FIELD_VALUE;
                    } else { // zkonfigurowany User
                        ApplicationUser assignee = issueFieldParamHelper.getAssignee(scheduledIssue);
                        if (assignee != null) {
                            assigneeName = assignee.getName();
                            assigneeFullName = assignee.getDisplayName();
                            assigneeAvatar = avatarService.getAvatarAbsoluteURL(assignee, assignee, Avatar.Size.SMALL).toString();
                        }
                    }
                } else { // skonfigurowany Automatic
                    assigneeName = ASSIGNEE_AUTOMATIC_FIELD_VALUE;
                }
                scheduledIssueBean.setAssignee(assigneeName);
                scheduledIssueBean.setAssigneeFullName(assigneeFullName);
                scheduledIssueBean.setAssigneeAvatar(assigneeAvatar);

                // The enum name of the link mode is stored, and the link type id is turned into
                // its display name.
                scheduledIssueBean.setCreateLinked(scheduledIssue.getCreateLinked().getName());
                scheduledIssueBean.setCreateLinkedType(issueFieldParamHelper.getIssueLinkTypeName(scheduledIssue.getIssueLinkTypeId()));

                scheduledIssueBean.setSubtasksCount(scheduledJob.getSubtasks().size());
    
                Map<String, Field> fields = scheduledIssue.getFields();
                List<FieldBean> fieldBeans = getFieldBeans(fields);
                scheduledIssueBean.setFields(fieldBeans);
    
                Map<String, List<Param>> params = scheduledIssue.getParams();
                List<ParamBean> paramBeans = getParamBeans(params);
                scheduledIssueBean.setParams(paramBeans);

                // Due date text is chosen in order: a non-blank first "duedate" param; else the
                // localized "next fire time" label when the first "dueDateType" param equals
                // NEXT_FIRE_TIME; else a non-blank first "dueDateValue" param; otherwise it stays
                // unset.
                if (params.containsKey("duedate") &&
                    StringUtils.isNotBlank(params.get("duedate").get(0).getParamValue())) {
                    scheduledIssueBean.setDueDate(params.get("duedate").get(0).getParamValue());
                } else if (params.containsKey("dueDateType") &&
                    params.get("dueDateType").get(0).getParamValue().equals(DueDateFieldWrapper.DueDateValue.DueDateType.NEXT_FIRE_TIME.toString())) {
                    scheduledIssueBean.setDueDate(i18nHelper.getText("pl.com.tt.thescheduler.variables.due-date-next-fire-time"));
                } else if (params.containsKey("dueDateValue") &&
                           StringUtils.isNotBlank(params.get("dueDateValue").get(0).getParamValue())) {
                    scheduledIssueBean.setDueDate(params.get("dueDateValue").get(0).getParamValue());
                }
                
                // All swap flags start false; the assignee and reporter keys set their own flag
                // and the general one, and any other key containing "-userFieldType" or
                // "-addUserFieldType" sets only the general flag.
                scheduledIssueBean.setSwappingAnyUserField(false);
                scheduledIssueBean.setSwappingAssigneeField(false);
                scheduledIssueBean.setSwappingReporterField(false);
                if (params.containsKey("assignee-assigneeFieldType")) {
                    scheduledIssueBean.setSwappingAssigneeField(true);
                    scheduledIssueBean.setSwappingAnyUserField(true);
                }
                if (params.containsKey("reporter-reporterFieldType")) {
                    scheduledIssueBean.setSwappingReporterField(true);
                    scheduledIssueBean.setSwappingAnyUserField(true);
                }
                if (params.keySet().stream().anyMatch(key -> key.contains("-userFieldType") || 
                                                             key.contains("-addUserFieldType"))) {
                    scheduledIssueBean.setSwappingAnyUserField(true);
                }
                
                // Labels are stored as one param per label; with none configured an empty list is
                // set so the bean never carries null labels.
                List<Param> labels = params.get("labels");
                if (labels != null) {
                    scheduledIssueBean.setLabels(labels.stream().map(Param::getParamValue).collect(Collectors.toList()));
                } else {
                    scheduledIssueBean.setLabels(Collections.emptyList());
                }
                
                // Initial status is optional; when absent the bean field is left unset.
                Status initialStatus = scheduledIssue.getInitialStatus();
                if (initialStatus != null) {
                    StatusBean initialStatusBean = getStatusBean(initialStatus);
                    scheduledIssueBean.setInitialStatus(initialStatusBean);
                }
            }
        }
        return scheduledIssueBean;
    }

    /**
     * Tworzy ScheduledIssueBean na podstawie ScheduledJob (implementacja bez niektórych elementów)
     *
     * @param scheduledJob SI
     * @return ScheduledIssueBean
     */
    public ScheduledIssueBean getScheduledIssueBeanMin(ScheduledJob scheduledJob) {
        // Lighter variant of the full bean: same identity, validation, state, people, fire times,
        // permission and template basics, but no project id, no avatars, no skipping flag, no
        // fields, params, due date, swap flags, labels or initial status, and shortened trigger
        // beans.
        Timestamp currentTime = new Timestamp(new Date().getTime());

        ScheduledIssueBean scheduledIssueBean = new ScheduledIssueBean();
        if (scheduledJob != null) {
            scheduledIssueBean.setId(scheduledJob.getId());
            scheduledIssueBean.setName(scheduledJob.getName());
            scheduledIssueBean.setDescription(scheduledJob.getDescription());
            scheduledIssueBean.setDisabled(scheduledJob.getDisabled());
            
            Calendar calendar = scheduledJob.getCalendar();
            if (calendar != null) {
                scheduledIssueBean.setCalendar(getCalendarBean(calendar));
            }
            
            scheduledIssueBean.setProjectName(issueFieldParamHelper.getProjectName(scheduledJob.getProjectId()));
            scheduledIssueBean.setProjectKey(issueFieldParamHelper.getProjectKey(scheduledJob.getProjectId()));

            ScheduledIssueValidationResult scheduledIssueValidationResult = validationService.validateScheduledJob(scheduledJob);
            ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = getScheduledIssueValidationResultBean(scheduledIssueValidationResult);
            scheduledIssueBean.setValidationResult(scheduledIssueValidationResultBean);
            scheduledIssueBean.setState(scheduledJobExecutionService.checkScheduledJobState(scheduledJob,
                    scheduledIssueValidationResult, currentTime));
        
            ApplicationUser creator = issueFieldParamHelper.getSJCreator(scheduledJob);
            String createdByName = null;
            String createdByFullName = null;
            if (creator != null) {
                createdByName = creator.getName();
                createdByFullName = creator.getDisplayName();
            }
            scheduledIssueBean.setCreatedBy(createdByName);
            scheduledIssueBean.setCreatedByFullName(createdByFullName);
            scheduledIssueBean.setCreatedAt(scheduledJob.getCreatedAt());
            scheduledIssueBean.setCreatedAtFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getCreatedAt()));

            ApplicationUser modifiedBy = issueFieldParamHelper.getSJModifier(scheduledJob);
            String modifiedByName = null;
            String modifiedByFullName = null;
            if (modifiedBy != null) {
                modifiedByName = modifiedBy.getName();
                modifiedByFullName = modifiedBy.getDisplayName();
            }
            scheduledIssueBean.setModifiedBy(modifiedByName);
            scheduledIssueBean.setModifiedByFullName(modifiedByFullName);
            scheduledIssueBean.setModifiedAt(scheduledJob.getModifiedAt());
            scheduledIssueBean.setModifiedAtFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getModifiedAt()));

            scheduledIssueBean.setPrevFireTime(scheduledJob.getPreviousFireTime());
            scheduledIssueBean.setPrevFireTimeFormatted(issueFieldParamHelper.getDateTimeFormattedInTimeZoneForLoggedInUser(scheduledJob.getPreviousFireTime()));
            scheduledIssueBean.setNextFireTime(triggerService.getNextFireTimeForScheduledJob(scheduledJob).orElse(null));
            scheduledIssueBean.setNextFireTimeFormatted(triggerService.getFormattedNextFireTimeForScheduledJob(scheduledJob).orElse(null));
            scheduledIssueBean.setFireCount(scheduledJob.getFireCount());

            List<Trigger> triggers = scheduledJob.getTriggers();
            // Each trigger goes through getTriggerBeanMin, which skips next fire time and raw
            // dates.
            List<TriggerBean> triggerBeansMin = triggers.stream().map(this::getTriggerBeanMin).collect(Collectors.toList());
            scheduledIssueBean.setTriggers(triggerBeansMin);
            
            scheduledIssueBean.setTriggerPerformanceIssues(getTriggersPerformanceIssues(scheduledJob, 60, 5, 3));

            ScheduledIssueShareBean sharedSIBean = getSharedSIBean(scheduledJob.getShare());
            scheduledIssueBean.setScheduledIssueShareBean(sharedSIBean);

            ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();

            Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
            boolean hasActionsPermission = permissionService.hasActionsPermission(currentUser, scheduledJob);
            boolean hasCreateIssuePermission = false;
            if (project != null) {
                hasCreateIssuePermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, currentUser)
                                           && accessManagerService.hasPluginAccessPermission(currentUser.getKey(), project.getKey());
            }

            scheduledIssueBean.setHasClonePermission(hasActionsPermission && hasCreateIssuePermission);
            scheduledIssueBean.setHasSharePermission(permissionService.isAdminOrProjectAdministerOrCreator(currentUser, scheduledJob));
            scheduledIssueBean.setHasManagePermission(hasActionsPermission);

            if (scheduledJob.getScheduledIssue() != null) {
                AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();

                scheduledIssueBean.setIncreasePriority(scheduledIssue.isIncreasePriority());
                scheduledIssueBean.setCreateWhenResolution(scheduledIssue.getCreateWhenResolution());
                scheduledIssueBean.setCreateWhenPriorityHasMaxValue(scheduledIssue.getCreateWhenPriorityHasMaxValue());

                scheduledIssueBean.setSummary(issueFieldParamHelper.getSummary(scheduledIssue));
                scheduledIssueBean.setIssueDescription(issueFieldParamHelper.getDescription(scheduledIssue));

                scheduledIssueBean.setIssueTypeId(scheduledIssue.getIssueTypeId());
                scheduledIssueBean.setIssueTypeName(issueFieldParamHelper.getIssueTypeName(scheduledIssue));
                scheduledIssueBean.setIssueTypeIcon(issueFieldParamHelper.getIssueTypeIcon(scheduledIssue));
                scheduledIssueBean.setPriorityName(issueFieldParamHelper.getPriorityName(scheduledIssue));
                scheduledIssueBean.setPriorityIcon(issueFieldParamHelper.getPriorityIcon(scheduledIssue));

                if (scheduledIssue instanceof ScheduledSubtask) {
                    scheduledIssueBean.setCreateAsSubtask(true);

                    Long parentIssueId = ((ScheduledSubtask) scheduledIssue).getParentIssueId();
                    Issue parentIssue = issueManager.getIssueObject(parentIssueId);
                    if (parentIssue != null) {
                        scheduledIssueBean.setParentIssueId(parentIssueId);
                        scheduledIssueBean.setParentIssueKey(parentIssue.getKey());
                    }
                } else {
                    scheduledIssueBean.setCreateAsSubtask(false);
                }

                // Unlike the full variant, no fallback to the creator: with no reporter both
                // reporter fields stay null.
                ApplicationUser reporter = issueFieldParamHelper.getReporter(scheduledIssue);
                String reporterName = null;
                String reporterFullName = null;
                if (reporter != null) {
                    reporterName = reporter.getName();
                    reporterFullName = reporter.getDisplayName();
                }
                scheduledIssueBean.setReporter(reporterName);
                scheduledIssueBean.setReporterFullName(reporterFullName);


                String assigneeName = null;
                String assigneeFullName = null;
                String assigneeId = issueFieldParamHelper.getAssigneeName(scheduledIssue);

                if (assigneeId != null && !assigneeId.equals(ASSIGNEE_AUTOMATIC_FIELD_VALUE)) {
                    if (assigneeId.isEmpty()) { // skonfigurowany UNASSIGNED
                        assigneeName = ASSIGNEE_UNASSIGNED_FIELD_VALUE;
                    } else { // zkonfigurowany User
                        ApplicationUser assignee = issueFieldParamHelper.getAssignee(scheduledIssue);
                        if (assignee != null) {
                            assigneeName = assignee.getName();
                            assigneeFullName = assignee.getDisplayName();
                        }
                    }
                } else { // skonfigurowany Automatic
                    assigneeName = ASSIGNEE_AUTOMATIC_FIELD_VALUE;
                }
                scheduledIssueBean.setAssignee(assigneeName);
                scheduledIssueBean.setAssigneeFullName(assigneeFullName);

                scheduledIssueBean.setCreateLinked(scheduledIssue.getCreateLinked().getName());
                scheduledIssueBean.setCreateLinkedType(issueFieldParamHelper.getIssueLinkTypeName(scheduledIssue.getIssueLinkTypeId()));

                scheduledIssueBean.setSubtasksCount(scheduledJob.getSubtasks().size());
            }
        }
        return scheduledIssueBean;
    }

    /**
     * Tworzy SISubtaskBean na podstawie SISubtask
     *
     * @param subtask SI Subtask
     * @return SISubtaskBean
     */
    public SISubtaskBean getSISubtaskBean(@NonNull SISubtask subtask, ScheduledJob scheduledJob) {
        // Builds a subtask bean; the parent job supplies the project, since project id, name and
        // key come from the job and not from the subtask. The explicit check throws with the
        // parameter name when subtask is null.
        if (subtask == null) {
            throw new NullPointerException("subtask");
        }

        SISubtaskBean bean = new SISubtaskBean();
        bean.setId(subtask.getId());
        bean.setParentScheduledJobId(subtask.getParentSI());

        bean.setSummary(issueFieldParamHelper.getSummary(subtask));
        bean.setDescription(issueFieldParamHelper.getDescription(subtask));

        bean.setProjectId(scheduledJob.getProjectId());
        bean.setProjectName(issueFieldParamHelper.getProjectName(scheduledJob.getProjectId()));
        bean.setProjectKey(issueFieldParamHelper.getProjectKey(scheduledJob.getProjectId()));

        bean.setIssueTypeId(subtask.getIssueTypeId());
        bean.setIssueTypeName(issueFieldParamHelper.getIssueTypeName(subtask));
        bean.setIssueTypeIcon(issueFieldParamHelper.getIssueTypeIcon(subtask));
        bean.setPriorityName(issueFieldParamHelper.getPriorityName(subtask));
        bean.setPriorityIcon(issueFieldParamHelper.getPriorityIcon(subtask));

        ApplicationUser reporter = issueFieldParamHelper.getReporter(subtask);
        String reporterName = null;
        String reporterFullName = null;
        if (reporter != null) {
            reporterName = reporter.getName();
            reporterFullName = reporter.getDisplayName();
        }
        bean.setReporter(reporterName);
        bean.setReporterFullName(reporterFullName);

        String assigneeName = null;
        String assigneeFullName = null;
        String assigneeId = issueFieldParamHelper.getAssigneeName(subtask);

        // Same three-way assignee decoding as for the scheduled issue: automatic, unassigned for
        // an empty value, or a resolved user.
        if (assigneeId != null && !assigneeId.equals(ASSIGNEE_AUTOMATIC_FIELD_VALUE)) {
            if (assigneeId.isEmpty()) { // skonfigurowany UNASSIGNED
                assigneeName = ASSIGNEE_UNASSIGNED_FIELD_VALUE;
            } else { // zkonfigurowany User
                ApplicationUser assignee = issueFieldParamHelper.getAssignee(subtask);
                if (assignee != null) {
                    assigneeName = assignee.getName();
                    assigneeFullName = assignee.getDisplayName();
                }
            }
        } else { // skonfigurowany Automatic
            assigneeName = ASSIGNEE_AUTOMATIC_FIELD_VALUE;
        }
        bean.setAssignee(assigneeName);
        bean.setAssigneeFullName(assigneeFullName);

        // Sequence may be null here; getSISubtaskBeans fills in missing values when it orders a
        // list.
        bean.setSequence(subtask.getSequence());

        Map<String, Field> fields = subtask.getFields();
        List<FieldBean> fieldBeans = getFieldBeans(fields);
        bean.setFields(fieldBeans);

        Map<String, List<Param>> params = subtask.getParams();
        List<ParamBean> paramBeans = getParamBeans(params);
        bean.setParams(paramBeans);

        // The subtask is validated in the context of its parent job, and the result is copied into
        // a bean like the job-level one.
        ScheduledIssueValidationResult siSubtaskValidationResult = validationService.validateAbstractIssue(subtask, scheduledJob);
        ScheduledIssueValidationResultBean siSubtaskValidationResultBean = getScheduledIssueValidationResultBean(siSubtaskValidationResult);
        bean.setValidationResult(siSubtaskValidationResultBean);

        return bean;
    }

    /**
     * Tworzy ScheduledJob na podstawie ScheduledIssueBean
     *
     * @param scheduledIssueBean SJ
     * @return ScheduledJob
     */
    public ScheduledJob getScheduledJob(ScheduledIssueBean scheduledIssueBean) {
        // Rebuilds a job and its issue template from a bean; a null bean returns null. Only the
        // copied settings, triggers, fields, params, share and initial status go into the model;
        // id, calendar, state and display-only values from the bean are not copied.
        ScheduledJob scheduledJob = null;
        if (scheduledIssueBean != null) {
            AbstractScheduledIssue.Builder scheduledIssueBuilder;
            // A null createAsSubtask counts as false, so the plain ScheduledIssue builder is used.
            if (scheduledIssueBean.getCreateAsSubtask() != null && scheduledIssueBean.getCreateAsSubtask()) { // create SISubtask
                ScheduledSubtask.Builder scheduledSubtaskBuilder = new ScheduledSubtask.Builder();
                scheduledSubtaskBuilder.setParentIssueId(scheduledIssueBean.getParentIssueId());
                scheduledIssueBuilder = scheduledSubtaskBuilder;
            } else { // create SI
                scheduledIssueBuilder = new ScheduledIssue.Builder();
            }

            ScheduledJob.ScheduledJobBuilder scheduledJobBuilder = ScheduledJob.builder();
            scheduledJobBuilder.name(scheduledIssueBean.getName());
            scheduledJobBuilder.description(scheduledIssueBean.getDescription());
            scheduledJobBuilder.disabled(scheduledIssueBean.getDisabled());

            scheduledIssueBuilder.setIncreasePriority(scheduledIssueBean.getIncreasePriority());
            scheduledIssueBuilder.setCreateWhenResolution(scheduledIssueBean.getCreateWhenResolution());
            scheduledIssueBuilder.setCreateWhenPriorityHasMaxValue(scheduledIssueBean.getCreateWhenPriorityHasMaxValue());
            scheduledIssueBuilder.setProjectId(scheduledIssueBean.getProjectId());
            // The project id is set on both the issue builder and the job builder.
            scheduledJobBuilder.projectId(scheduledIssueBean.getProjectId());
            scheduledIssueBuilder.setIssueTypeId(scheduledIssueBean.getIssueTypeId());

            // Dodaj Triggers
            List<TriggerBean> triggerBeans = scheduledIssueBean.getTriggers();
            // A null trigger list becomes an empty list inside getTriggers.
            List<Trigger> triggers = getTriggers(triggerBeans);
            scheduledJobBuilder.triggers(triggers);

            // Dodaj Fields zkonfigurowane
            List<FieldBean> fieldBeans = scheduledIssueBean.getFields();
            Map<String, Field> fields = getFields(fieldBeans);
            // Fields arrive keyed by field name, so of two beans with the same name only the later
            // one is added.
            for (Field field : fields.values()) {
                scheduledIssueBuilder.addField(field);
            }
            // Dodaj Params zkonfigurowane
            List<ParamBean> paramBeans = scheduledIssueBean.getParams();
            Map<String, List<Param>> params = getParams(paramBeans);
            // Params come grouped by name and are added back one at a time, keeping each name's
            // order as in the bean list.
            for (List<Param> paramsList : params.values()) {
                for (Param param : paramsList) {
                    scheduledIssueBuilder.addParam(param);
                }
            }

            ScheduledJobShare sharedSI = getSharedSI(scheduledIssueBean.getScheduledIssueShareBean());
            scheduledJobBuilder.share(sharedSI);
            
            StatusBean initialStatusBean = scheduledIssueBean.getInitialStatus();
            // getStatus returns null when the bean has no status id, leaving the template without
            // an initial status.
            Status initialStatus = getStatus(initialStatusBean);
            scheduledIssueBuilder.setInitialStatus(initialStatus);

            // The job is built first and the template attached afterwards through the setter, with
            // the concrete builder type deciding which template class is created.
            scheduledJob = scheduledJobBuilder.build();
            if (scheduledIssueBuilder instanceof ScheduledSubtask.Builder) {
                ScheduledSubtask scheduledSubtask = ((ScheduledSubtask.Builder) scheduledIssueBuilder).build();
                scheduledJob.setScheduledIssue(scheduledSubtask);
            } else {
                ScheduledIssue scheduledIssue = ((ScheduledIssue.Builder) scheduledIssueBuilder).build();
                scheduledJob.setScheduledIssue(scheduledIssue);
            }
        }
        return scheduledJob;
    }

    /**
     * Tworzy listę ScheduledIssueBean na podstawie listy ScheduledJob
     *
     * @param scheduledJobs lista SI
     * @return List<ScheduledIssueBean>
     */
    public List<ScheduledIssueBean> getScheduledIssueBeans(List<ScheduledJob> scheduledJobs) {
        // The default list conversion uses the full bean for every job.
        return getScheduledIssueBeans(scheduledJobs, false);
    }

    /**
     * Tworzy listę ScheduledIssueBean na podstawie listy ScheduledJob - modyfikowana
     *
     * @param scheduledJobs lista SI
     * @param min           czy ma być użyta metoda mniej "ciężka"
     * @return List<ScheduledIssueBean>
     */
    public List<ScheduledIssueBean> getScheduledIssueBeans(List<ScheduledJob> scheduledJobs, boolean min) {
        // A null list gives an empty list; otherwise each job maps to a full or min bean in input
        // order.
        List<ScheduledIssueBean> scheduledIssueBeans = new ArrayList<>();
        if (scheduledJobs != null) {
            if (min) {
                scheduledIssueBeans = scheduledJobs.stream().map(this::getScheduledIssueBeanMin).collect(Collectors.toList());
            } else {
                scheduledIssueBeans = scheduledJobs.stream().map(this::getScheduledIssueBean).collect(Collectors.toList());
            }
        }
        return scheduledIssueBeans;
    }

    /**
     * Tworzy listę SISubtaskBean na podstawie listy SISubtask; subtaski bez sequence trafiają na koniec listy
     *
     * @param subtasks lista SI Subtask
     * @return List<SISubtaskBean>
     */
    public List<SISubtaskBean> getSISubtaskBeans(List<SISubtask> subtasks, ScheduledJob scheduledJob) {
        // Converts subtasks in input order, keeping those with a sequence and collecting the rest;
        // the tracked maximum starts at 0 and grows with each non-null sequence seen.
        List<SISubtaskBean> subtaskBeans = new ArrayList<>();
        List<SISubtaskBean> nullSequenceSubtaskBeans = new ArrayList<>();
        int maxSequence = 0;

        if (subtasks != null) {
            for (SISubtask subtask : subtasks) {
                SISubtaskBean subtaskBean = getSISubtaskBean(subtask, scheduledJob);
                if (subtaskBean.getSequence() != null) {
                    subtaskBeans.add(subtaskBean);
                    if (subtaskBean.getSequence() > maxSequence) {
                        maxSequence = subtaskBean.getSequence();
                    }
                } else {
                    nullSequenceSubtaskBeans.add(subtaskBean);
                }
            }
            // Beans without a sequence are appended after the others and numbered from the largest
            // sequence found, counting up in input order; with no sequenced subtasks, two such
            // beans get 0 and 1.
            for (SISubtaskBean nullSequenceSubtaskBean : nullSequenceSubtaskBeans) {
                nullSequenceSubtaskBean.setSequence(maxSequence++);
                subtaskBeans.add(nullSequenceSubtaskBean);
            }
        }
        return subtaskBeans;
    }

    /**
     * Tworzy listę ScheduledJob na podstawie ScheduledIssueBean - modyfikowana
     *
     * @param scheduledIssueBeans lista SJBean
     * @return List<ScheduledJob>
     */
    public List<ScheduledJob> getPreviousScheduledIssues(List<ScheduledIssueBean> scheduledIssueBeans) {
        // Converts each bean with getScheduledJob in order; a null bean in the list becomes a null
        // entry in the result.
        List<ScheduledJob> scheduledJobs = new ArrayList<>();
        if (scheduledIssueBeans != null) {
            for (ScheduledIssueBean scheduledIssueBean : scheduledIssueBeans) {
                ScheduledJob scheduledJob = getScheduledJob(scheduledIssueBean);
                scheduledJobs.add(scheduledJob);
            }
        }
        return scheduledJobs;
    }

    /**
     * Tworzy ScheduledIssueValidationResultBean na podstawie ScheduledIssueValidationResult
     *
     * @param scheduledIssueValidationResult
     * @return ScheduledIssueValidationResultBean
     */
    public ScheduledIssueValidationResultBean getScheduledIssueValidationResultBean(ScheduledIssueValidationResult scheduledIssueValidationResult) {
        // Copies each validity flag one to one, then places the error messages and field errors
        // into new list and map instances, so changing the bean's collections does not touch the
        // error collection.
        ScheduledIssueValidationResultBean scheduledIssueValidationResultBean = new ScheduledIssueValidationResultBean();

        scheduledIssueValidationResultBean.setValid(scheduledIssueValidationResult.isValid());
        scheduledIssueValidationResultBean.setProjectValid(scheduledIssueValidationResult.getProjectValid());
        scheduledIssueValidationResultBean.setScheduledIssueDataValid(scheduledIssueValidationResult.getScheduledIssueDataValid());
        scheduledIssueValidationResultBean.setIssueTypeValid(scheduledIssueValidationResult.getIssueTypeValid());
        scheduledIssueValidationResultBean.setCreatorUserValid(scheduledIssueValidationResult.getCreatorUserValid());
        scheduledIssueValidationResultBean.setSubtaskConfigValid(scheduledIssueValidationResult.getSubtaskConfigValid());
        scheduledIssueValidationResultBean.setInitialStatusValid(scheduledIssueValidationResult.getInitialStatusValid());

        ErrorCollection errorCollection = scheduledIssueValidationResult.getErrorCollection();
        List<String> errorMessages = new ArrayList<>(errorCollection.getErrorMessages());
        scheduledIssueValidationResultBean.setErrorMessages(errorMessages);
        Map<String, String> errors = new HashMap<>(errorCollection.getErrors());
        scheduledIssueValidationResultBean.setErrors(errors);

        return scheduledIssueValidationResultBean;
    }

    /**
     * Tworzy TriggerBean na podstawie Trigger
     *
     * @param trigger
     * @return triggerBean
     */
    public TriggerBean getTriggerBean(Trigger trigger) {
        // Builds the full trigger bean: type, expression and its summary, cron, time zone with
        // formatted label, interval settings, raw and formatted dates, next fire time and the
        // workflow and manual-skip settings.
        TriggerBean triggerBean = new TriggerBean();
        Integer id = trigger.getId();
        String triggerType = trigger.getTriggerType().toString();
        String triggerExpression = triggerService.getTriggerExpression(trigger);
        String triggerExpressionSummary = triggerService.getTriggerExpressionSummary(trigger);
        String cronExpression = trigger.getCronExpression();
        String intervalType = null;
        // The interval type is optional; its enum name is copied only when set.
        if (trigger.getIntervalType() != null) {
            intervalType = trigger.getIntervalType().toString();
        }
        Integer intervalDivider = trigger.getIntervalDivider();
        Timestamp executionDate = trigger.getExecutionDate();
        Timestamp startDate = trigger.getStartDate();
        Timestamp endDate = trigger.getEndDate();
        String executionDateFormatted = null;
        String startDateFormatted = null;
        String endDateFormatted = null;
        // Dates are formatted in the trigger's own time zone, not the viewer's, so they show as
        // the trigger sees them.
        if (executionDate != null) {
            executionDateFormatted = issueFieldParamHelper.getDateTimeFormatted(executionDate, trigger.getTimeZone());
        }
        if (startDate != null) {
            startDateFormatted = issueFieldParamHelper.getDateTimeFormatted(startDate, trigger.getTimeZone());
        }
        if (endDate != null) {
            endDateFormatted = issueFieldParamHelper.getDateTimeFormatted(endDate, trigger.getTimeZone());
        }

        // Both next fire time forms come from the trigger service and become null when it returns
        // an empty Optional.
        Timestamp nextFireTime = triggerService.getNextFireTimeForTrigger(trigger).orElse(null);
        String nextFireTimeFormatted = triggerService.getFormattedNextFireTimeForTrigger(trigger).orElse(null);

        triggerBean.setId(id);
        triggerBean.setTriggerType(triggerType);
        triggerBean.setTriggerExpression(triggerExpression);
        triggerBean.setTriggerExpressionSummary(triggerExpressionSummary);
        triggerBean.setCronExpression(cronExpression);
        triggerBean.setTimeZone(trigger.getTimeZone());
        triggerBean.setTimeZoneFormatted(getFormattedTimeZone(trigger.getTimeZone()));
        triggerBean.setIntervalType(intervalType);
        triggerBean.setIntervalDivider(intervalDivider);
        triggerBean.setExecutionDate(executionDate);
        triggerBean.setStartDate(startDate);
        triggerBean.setEndDate(endDate);
        triggerBean.setExecutionDateFormatted(executionDateFormatted);
        triggerBean.setStartDateFormatted(startDateFormatted);
        triggerBean.setEndDateFormatted(endDateFormatted);
        triggerBean.setNextFireTime(nextFireTime);
        triggerBean.setNextFireTimeFormatted(nextFireTimeFormatted);
        triggerBean.setWorkflowTriggerIssueTypeId(trigger.getWorkflowTriggerIssueTypeId());
        triggerBean.setExecuteOnAllSourceStatuses(trigger.getExecuteOnAllSourceStatuses());
        triggerBean.setSourceStatusId(trigger.getSourceStatusId());
        triggerBean.setExecuteOnAllTargetStatuses(trigger.getExecuteOnAllTargetStatuses());
        triggerBean.setTargetStatusId(trigger.getTargetStatusId());
        triggerBean.setSkipScheduledExecutionAfterManual(trigger.isSkipScheduledExecutionAfterManual());
        triggerBean.setRecentManualExecutionSj(trigger.isRecentManualExecutionSj());
        
        return triggerBean;
    }

    /**
     * Tworzy TriggerBean na podstawie Trigger (metoda skrócona)
     *
     * @param trigger
     * @return triggerBean
     */
    public TriggerBean getTriggerBeanMin(Trigger trigger) {
        // Shortened trigger bean: id, expression, its summary, time zone label, formatted start
        // and end dates and the skip flag only.
        TriggerBean triggerBean = new TriggerBean();
        Integer id = trigger.getId();
        String triggerExpression = triggerService.getTriggerExpression(trigger);
        String triggerExpressionSummary = triggerService.getTriggerExpressionSummary(trigger);
        Timestamp startDate = trigger.getStartDate();
        Timestamp endDate = trigger.getEndDate();
        String startDateFormatted = null;
        String endDateFormatted = null;
        if (startDate != null) {
            startDateFormatted = issueFieldParamHelper.getDateTimeFormatted(startDate, trigger.getTimeZone());
        }
        if (endDate != null) {
            endDateFormatted = issueFieldParamHelper.getDateTimeFormatted(endDate, trigger.getTimeZone());
        }

        triggerBean.setId(id);
        triggerBean.setTriggerExpression(triggerExpression);
        triggerBean.setTriggerExpressionSummary(triggerExpressionSummary);
        triggerBean.setTimeZoneFormatted(getFormattedTimeZone(trigger.getTimeZone()));
        triggerBean.setStartDateFormatted(startDateFormatted);
        triggerBean.setEndDateFormatted(endDateFormatted);
        triggerBean.setSkipScheduledExecutionAfterManual(trigger.isSkipScheduledExecutionAfterManual());

        return triggerBean;
    }

    public String getFormattedTimeZone(TimeZone timeZone) {
        // Builds a label from the zone's short standard-time name in the viewer's locale, followed
        // by the offset now in effect, for example a short name followed by " (UTC+01:00)". The
        // offset is taken at the current instant, so it includes daylight saving when active,
        // while the name is asked for in its standard-time form.
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        Locale locale = localeManager.getLocaleFor(loggedInUser);
        boolean daylight = false;
        String formattedTimeZone = timeZone.getDisplayName(daylight, TimeZone.SHORT, locale);
        formattedTimeZone += " (UTC" + getUtcOffset(timeZone) + ")";
        return formattedTimeZone;
    }

    private String getUtcOffset(TimeZone timeZone) {
        // Worked example: an offset of -19,800,000 ms gives -5 whole hours (integer division
        // truncates toward zero) and -330 minutes, whose remainder by 60 is -30; absolute values
        // give "-05:30". The sign comes from the full offset, so a -30 minute zone still shows
        // "-00:30".
        int timeZoneOffset = timeZone.getOffset(new Date().getTime());
        int fullHoursInOffset = Math.abs(timeZoneOffset / MILLISECONDS_IN_HOUR);
        int fullMinutesInOffset = Math.abs(timeZoneOffset / MILLISECONDS_IN_MINUTE % 60);
        return (timeZoneOffset >= 0 ? "+" : "-") + String.format("%02d:%02d", fullHoursInOffset, fullMinutesInOffset);
    }

    /**
     * Tworzy Trigger na podstawie TriggerBean
     *
     * @param triggerBean
     * @return trigger
     */
    public Trigger getTrigger(TriggerBean triggerBean) {
        // A null bean returns null, so getTriggers can place null entries in its list.
        if (triggerBean == null) {
            return null;
        }

        // Enum.valueOf throws IllegalArgumentException for a trigger type name that does not match
        // and NullPointerException for a null one; an interval type that is null or empty maps to
        // no interval type instead.
        return Trigger.builder()
                .triggerType(TriggerEntity.TriggerType.valueOf(triggerBean.getTriggerType()))
                .cronExpression(triggerBean.getCronExpression())
                .timeZone(triggerBean.getTimeZone())
                .intervalType(triggerBean.getIntervalType() != null && !triggerBean.getIntervalType().isEmpty() ?
                        TriggerEntity.IntervalType.valueOf(triggerBean.getIntervalType()) : null)
                .intervalDivider(triggerBean.getIntervalDivider())
                .executionDate(triggerBean.getExecutionDate())
                .startDate(triggerBean.getStartDate())
                .endDate(triggerBean.getEndDate())
                .workflowTriggerIssueTypeId(triggerBean.getWorkflowTriggerIssueTypeId())
                .executeOnAllSourceStatuses(triggerBean.getExecuteOnAllSourceStatuses())
                .sourceStatusId(triggerBean.getSourceStatusId())
                .executeOnAllTargetStatuses(triggerBean.getExecuteOnAllTargetStatuses())
                .targetStatusId(triggerBean.getTargetStatusId())
                .skipScheduledExecutionAfterManual(triggerBean.isSkipScheduledExecutionAfterManual())
                .recentManualExecutionSj(triggerBean.isRecentManualExecutionSj())
                .build();
    }

    /**
     * Tworzy listę TriggerBean na podstawie listy Trigger
     *
     * @param triggers
     * @return List<TriggerBean> triggerBeans
     */
    public List<TriggerBean> getTriggerBeans(List<Trigger> triggers) {
        // A null list gives an empty list; each trigger becomes a full bean in the same order.
        List<TriggerBean> triggerBeans = new ArrayList<>();
        if (triggers != null) {
            for (Trigger trigger : triggers) {
                TriggerBean triggerBean = getTriggerBean(trigger);
                triggerBeans.add(triggerBean);
            }
        }
        return triggerBeans;
    }

    /**
     * Tworzy listę Trigger na podstawie listy TriggerBean
     *
     * @param triggerBeans
     * @return List<Trigger> triggers
     */
    public List<Trigger> getTriggers(List<TriggerBean> triggerBeans) {
        // A null list gives an empty list; each bean is converted in order, including null beans
        // becoming null triggers.
        List<Trigger> triggers = new ArrayList<>();
        if (triggerBeans != null) {
            for (TriggerBean triggerBean : triggerBeans) {
                Trigger trigger = getTrigger(triggerBean);
                triggers.add(trigger);
            }
        }
        return triggers;
    }

    public boolean getTriggersPerformanceIssues(ScheduledJob scheduledJob, int maxDelayMinutes, int nextFireTimesNumber, int warningsThreshold) {
        // Collects the job's next fire time and then up to nextFireTimesNumber later ones, each
        // asked for after the previous, and checks the gaps. With no next fire time at all the
        // answer is false at once.
        List<Timestamp> fireTimes = new ArrayList<>();

        Optional<Timestamp> last = triggerService.getNextFireTimeForScheduledJob(scheduledJob);
        if (!last.isPresent()) return false;

        fireTimes.add(last.get());

        for (int i = 0; i < nextFireTimesNumber; i++) {
            // The previous fire time is the starting point, so each call advances along the
            // schedule; the loop stops early when the schedule runs out.
            Optional<Timestamp> time = triggerService.getNextFireTimeForScheduledJob(scheduledJob, last.get());
            if (!time.isPresent()) break;

            fireTimes.add(time.get());
            last = time;
        }

        return getPerformanceIssues(fireTimes, maxDelayMinutes, warningsThreshold);
    }

    private boolean getPerformanceIssues(List<Timestamp> fireTimes, int maxDelayMinutes, int warningsThreshold) {
        // Walks consecutive pairs and counts gaps shorter than maxDelayMinutes, answering true
        // once the count reaches warningsThreshold. With 60, 5, 3: a job firing every 30 minutes
        // gives gaps 30, 30, 30, so the third returns true; an hourly job gives gaps of exactly
        // 60, which are not below the limit, so false.
        if (fireTimes.size() <= 0) return false;

        int warnings = 0;
        Timestamp curr = fireTimes.get(0);
        for (int i = 1; i < fireTimes.size(); i++) {
            Timestamp next = fireTimes.get(i);

            // Minutes are counted whole on local date-times, so a gap of 59 minutes 59 seconds
            // counts as 59.
            long minutes = ChronoUnit.MINUTES.between(curr.toLocalDateTime(), next.toLocalDateTime());
            if (minutes < maxDelayMinutes) {
                if (++warnings >= warningsThreshold) return true;
            }

            curr = next;
        }

        return false;
    }

    /**
     * Tworzy TriggerValidationResultBean na podstawie TriggerValidationResult
     *
     * @param triggerValidationResult
     * @return TriggerValidationResultBean
     */
    public TriggerValidationResultBean getTriggerValidationResultBean(TriggerValidationResult triggerValidationResult) {
        // Same copying as the scheduled issue result: every validity flag one to one, then the
        // error messages and field errors in new list and map instances.
        TriggerValidationResultBean triggerValidationResultBean = new TriggerValidationResultBean();

        triggerValidationResultBean.setValid(triggerValidationResult.isValid());
        triggerValidationResultBean.setCronExpressionValid(triggerValidationResult.isCronExpressionValid());
        triggerValidationResultBean.setExecutionDateValid(triggerValidationResult.isExecutionDateValid());
        triggerValidationResultBean.setStartDateValid(triggerValidationResult.isStartDateValid());
        triggerValidationResultBean.setEndDateValid(triggerValidationResult.isEndDateValid());
        triggerValidationResultBean.setIntervalTypeValid(triggerValidationResult.isIntervalTypeValid());
        triggerValidationResultBean.setIntervalDividerValid(triggerValidationResult.isIntervalDividerValid());
        triggerValidationResultBean.setProjectValid(triggerValidationResult.isProjectValid());
        triggerValidationResultBean.setIssueTypeValid(triggerValidationResult.isIssueTypeValid());
        triggerValidationResultBean.setSourceStatusValid(triggerValidationResult.isSourceStatusValid());
        triggerValidationResultBean.setTargetStatusValid(triggerValidationResult.isTargetStatusValid());

        ErrorCollection errorCollection = triggerValidationResult.getErrorCollection();
        List<String> errorMessages = new ArrayList<>(errorCollection.getErrorMessages());
        triggerValidationResultBean.setErrorMessages(errorMessages);
        Map<String, String> errors = new HashMap<>(errorCollection.getErrors());
        triggerValidationResultBean.setErrors(errors);

        return triggerValidationResultBean;
    }

    /**
     * Tworzy FieldBean na podstawie Field
     *
     * @param field
     * @return fieldBean
     */
    public FieldBean getFieldBean(Field field) {
        // Copies id, field name and field class name only.
        FieldBean fieldBean = new FieldBean();

        Integer id = field.getId();
        String fieldName = field.getFieldName();
        String fieldClassName = field.getFieldClassName();

        fieldBean.setId(id);
        fieldBean.setFieldName(fieldName);
        fieldBean.setFieldClassName(fieldClassName);

        return fieldBean;
    }

    /**
     * Tworzy Field na podstawie FieldBean
     *
     * @param fieldBean
     * @return field
     */
    public Field getField(@NonNull FieldBean fieldBean) {
        // The explicit check throws with the parameter name on null; the new Field is built from
        // name and class name only, so the bean's id is not carried into the model.
        if (fieldBean == null) {
            throw new NullPointerException("fieldBean");
        }

        return new Field(fieldBean.getFieldName(),
                fieldBean.getFieldClassName());
    }

    /**
     * Tworzy Listę FieldBean na podstawie Mapy Field
     *
     * @param fields
     * @return Lista FieldBean
     */
    public List<FieldBean> getFieldBeans(Map<String, Field> fields) {
        // A null map gives an empty list; the order follows the map's values, which depends on the
        // map implementation passed in.
        List<FieldBean> fieldBeans = new ArrayList<>();
        if (fields != null) {
            for (Field field : fields.values()) {
                FieldBean fieldBean = getFieldBean(field);
                fieldBeans.add(fieldBean);
            }
        }
        return fieldBeans;
    }

    /**
     * Tworzy Mapę Field na podstawie Listy FieldBean
     *
     * @param fieldBeans
     * @return Mapa Field
     */
    public Map<String, Field> getFields(List<FieldBean> fieldBeans) {
        // Keys the result by field name, so a later bean with the same name replaces an earlier
        // one; a null list gives an empty map.
        Map<String, Field> fields = new HashMap<>();
        if (fieldBeans != null) {
            for (FieldBean fieldBean : fieldBeans) {
                Field field = getField(fieldBean);
                fields.put(field.getFieldName(), field);
            }
        }
        return fields;
    }

    /**
     * Tworzy ParamBean na podstawie Param
     *
     * @param param
     * @return paramBean
     */
    public ParamBean getParamBean(Param param) {
        // Copies id, name and value one to one.
        ParamBean paramBean = new ParamBean();

        Integer id = param.getId();
        String paramName = param.getParamName();
        String paramValue = param.getParamValue();

        paramBean.setId(id);
        paramBean.setParamName(paramName);
        paramBean.setParamValue(paramValue);

        return paramBean;
    }

    /**
     * Tworzy Param na podstawie ParamBean
     *
     * @param paramBean
     * @return Param
     */
    public Param getParam(@NonNull ParamBean paramBean) {
        // Throws with the parameter name on null; the new Param gets name and value only, dropping
        // the bean's id.
        if (paramBean == null) {
            throw new NullPointerException("paramBean");
        }

        return new Param(paramBean.getParamName(),
                paramBean.getParamValue());
    }

    /**
     * Tworzy Listę ParamBean na podstawie Mapy List<Param>
     *
     * @param params
     * @return Lista ParamBean
     */
    public List<ParamBean> getParamBeans(Map<String, List<Param>> params) {
        // Flattens the per-name lists into one list, keeping each name's order; a null map gives
        // an empty list.
        List<ParamBean> paramBeans = new ArrayList<>();
        if (params != null) {
            for (List<Param> paramList : params.values()) {
                for (Param param : paramList) {
                    ParamBean paramBean = getParamBean(param);
                    paramBeans.add(paramBean);
                }
            }
        }
        return paramBeans;
    }

    /**
     * Tworzy Mapę List<Param> na podstawie Listy ParamBean
     *
     * @param paramBeans
     * @return Mapa Param
     */
    public Map<String, List<Param>> getParams(List<ParamBean> paramBeans) {
        // Groups params by name, keeping bean order within each group: beans labels=a, labels=b,
        // summary=x give {labels:[a,b], summary:[x]}. A null list gives an empty map.
        Map<String, List<Param>> params = new HashMap<>();
        if (paramBeans != null) {
            for (ParamBean paramBean : paramBeans) {
                Param param = getParam(paramBean);
                List<Param> paramList = new ArrayList<>();
                if (params.get(param.getParamName()) != null) {
                    paramList = params.get(param.getParamName());
                }
                paramList.add(param);
                params.put(param.getParamName(), paramList);
            }
        }
        return params;
    }

    public ScheduledIssueShareBean getSharedSIBean(ScheduledJobShare sharedSJ) {
        // A null share yields a bean with default values. Groups pass through as names; roles are
        // stored by id and shown by name, skipping ids with no matching role; users are shown only
        // when their key still resolves to a user.
        ScheduledIssueShareBean sharedSIBean = new ScheduledIssueShareBean();

        if (sharedSJ != null) {
            sharedSIBean.setEveryone(sharedSJ.isEveryone());
            sharedSIBean.setLead(sharedSJ.isLead());

            List<SharedGroup> groups = sharedSJ.getGroups();
            List<String> groupNames = groups.stream().map(SharedGroup::getGroupName).collect(Collectors.toList());
            sharedSIBean.setGroups(groupNames);

            List<SharedRole> roles = sharedSJ.getRoles();
            List<String> roleNames = roles.stream()
                    .map(SharedRole::getRoleId)
                    .map(projectRoleManager::getProjectRole)
                    .filter(Objects::nonNull)
                    .map(ProjectRole::getName)
                    .collect(Collectors.toList());
            sharedSIBean.setRoles(roleNames);

            List<SharedUser> users = sharedSJ.getUsers();
            List<SharedUserBean> sharedUsersBeans = users.stream()
                    .map(t -> this.userManager.getUserByKey(t.getUserKey()))
                    .filter(Objects::nonNull)
                    .map(this::getSharedUserBean)
                    .collect(Collectors.toList());
            sharedSIBean.setUsers(sharedUsersBeans);
        }

        return sharedSIBean;
    }
    
    /**
     * Copies key, name and display name so the caller can both show the user and send the key back
     * when saving.
     */
    private SharedUserBean getSharedUserBean(ApplicationUser appUser) {
        SharedUserBean bean = new SharedUserBean();
        bean.setKey (appUser.getKey());
        bean.setName(appUser.getName());
        bean.setDisplayName(appUser.getDisplayName());
        return bean;
    }

    public ScheduledJobShare getSharedSI(ScheduledIssueShareBean sharedSIBean) {
        // Reverse of getSharedSIBean: a null bean returns a share with default values, and a null
        // group, role or user list leaves that part of the share as constructed. Roles are looked
        // up by name to store their ids; users are stored by key only.
        ScheduledJobShare sharedSJ = new ScheduledJobShare();

        if (sharedSIBean != null) {
            sharedSJ.setEveryone(sharedSIBean.isEveryone());
            sharedSJ.setLead(sharedSIBean.isLead());

            List<String> groupNames = sharedSIBean.getGroups();
            if (groupNames != null) {
                List<SharedGroup> sharedGroups = groupNames.stream().map(SharedGroup::new).collect(Collectors.toList());
                sharedSJ.setGroups(sharedGroups);
            }

            List<String> rolesStrings = sharedSIBean.getRoles();
            if (rolesStrings != null) {
                List<SharedRole> sharedRoles = rolesStrings.stream()
                        .map(projectRoleManager::getProjectRole)
                        .map(ProjectRole::getId)
                        .map(SharedRole::new).collect(Collectors.toList());
                sharedSJ.setRoles(sharedRoles);
            }

            List<SharedUserBean> sharedUserBeans = sharedSIBean.getUsers();
            if (sharedUserBeans != null) {
                List<SharedUser> sharedUsersList = sharedUserBeans.stream()
                        .map(SharedUserBean::getKey)
                        .map(SharedUser::new)
                        .collect(Collectors.toList());
                sharedSJ.setUsers(sharedUsersList);
            }
        }

        return sharedSJ;
    }

    public FutureFireBean getFutureFireBean(ScheduledJob scheduledJob, Timestamp creationTime, Timestamp dueDate, Integer fireCount,
            FireHistoryEntryEntity.ExecutionResult action) {
        // Builds one preview row: execution time formatted for the viewer with the date-time
        // picker style, job and project identity, access flag and result; issue details are filled
        // only when the predicted action is CREATE_ISSUE.
        FutureFireBean bean = new FutureFireBean();

        // Formatter z możliwością podania czasu
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);

        bean.setExecutionTimestamp(creationTime);
        bean.setExecutionTimeString(dateTimeFormatter.format(creationTime));

        bean.setScheduledJobId(scheduledJob.getId());
        
        bean.setScheduledJobName(scheduledJob.getName());
        bean.setExecutionResult(action.name());
        bean.setProjectKey(projectManager.getProjectObj(scheduledJob.getProjectId()).getKey());
        bean.setUserHasAccess(permissionService.hasPermissionForCurrentUser(scheduledJob));

        // Uzupełnia wybrane pola w zależności od wykonanej akcji
        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        // The full job bean is computed so the due date label follows the same param precedence as
        // elsewhere.
        ScheduledIssueBean scheduledIssueBean = getScheduledIssueBean(scheduledJob);
        // Summary and description are interpolated with the simulated creation time, the predicted
        // due date and the fire count passed in, so the preview shows the text each run would
        // produce.
        if (action == FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE) {
            // Aktualizacja nazwy Issue i przekazanie przetworzonym zmiennym (bazując na due date i current date)
            bean.setIssueSummary(
                    interpolationService.interpolateVariables(
                            issueFieldParamHelper.getSummary(scheduledIssue),
                            FireHistoryVariables.builder()
                                    .creationDate(creationTime)
                                    .dueDate(dueDate)
                                    .fireCount(fireCount)
                                    .build()));
            bean.setIssueDescription(
                    interpolationService.interpolateVariables(
                            issueFieldParamHelper.getDescription(scheduledIssue),
                            FireHistoryVariables.builder()
                                    .creationDate(creationTime)
                                    .dueDate(dueDate)
                                    .fireCount(fireCount)
                                    .build()));

            bean.setDueDate(scheduledIssueBean.getDueDate());

            bean.setIssueTypeName(issueFieldParamHelper.getIssueTypeName(scheduledIssue));
            bean.setIssueTypeIcon(issueFieldParamHelper.getIssueTypeIcon(scheduledIssue));
            bean.setPriorityName(issueFieldParamHelper.getPriorityName(scheduledIssue));
            bean.setAssigneeDisplayName(issueFieldParamHelper.getAssigneeDisplayName(scheduledIssue).orElse(""));
            bean.setReporterDisplayName(issueFieldParamHelper.getReporterDisplayName(scheduledIssue).orElse(""));
        } else {
            // For any other action the shown issue fields are set to empty strings so the row has
            // no stale or null values.
            bean.setIssueSummary("");
            bean.setIssueTypeName("");
            bean.setIssueTypeIcon("");
            bean.setPriorityName("");
            bean.setAssigneeDisplayName("");
            bean.setReporterDisplayName("");
            bean.setDueDate("");
        }

        return bean;

    }

    public List<FutureFireBean> getFutureFireBeans(ScheduledJob scheduledJob, List<TriggerFutureFireTime> triggerFutureFireTimes) {
        // Single-job case routed through the map variant so both share one simulation and the same
        // sort.
        return getFutureFireBeans(Collections.singletonMap(scheduledJob, triggerFutureFireTimes));
    }


    public List<FutureFireBean> getFutureFireBeans(Map<ScheduledJob, List<TriggerFutureFireTime>> scheduledJobFires) {
        List<FutureFireBean> fireBeans = new ArrayList<>();

        for(ScheduledJob scheduledJob : scheduledJobFires.keySet()) {
            List<TriggerFutureFireTime> fireTimes = scheduledJobFires.get(scheduledJob);

            AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
            MutableIssue mutableIssue = issueFactory.getIssue();
            mutableIssue.setProjectId(scheduledJob.getProjectId());
            mutableIssue.setIssueTypeId(scheduledIssue.getIssueTypeId().toString());

            Map<String, List<Param>> params = scheduledIssue.getParams();

            // The due date system field and its wrapper are looked up once per job and reused for
            // every simulated fire.
            DueDateSystemField dueDate = (DueDateSystemField) fieldManager.getField("duedate");
            DueDateFieldWrapper dueDateWrapper = (DueDateFieldWrapper)  fieldWrapperHelper.getFieldWrapper(dueDate, scheduledJob);
            FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(mutableIssue).getFieldLayoutItem(dueDate);
            // Starts from the last issue really created for the job, so the first predicted action
            // reflects its current state.
            MutableIssue recentIssue = issueManager.getIssueObject(scheduledIssue.getLastRealIssueId());

            // Continues from the real count: like a stored count, it holds the runs before the
            // simulated one, and the fire count variable adds the current run.
            int fireCount = scheduledJob.getFireCount();

            List<Trigger> listOfCheckedTriggersForFutureFires = new ArrayList<>();
            int counterOfFutureExecutionsForTrigger = 0;
            for (int i = 0; i < fireTimes.size(); i++) {
                TriggerFutureFireTime triggerFutureFireTime = fireTimes.get(i);

                Timestamp creationTime = triggerFutureFireTime.getFireTime();
                // The fire time is placed in the trigger's own time zone before deciding the
                // action.
                ZonedDateTime zonedCreationTime = creationTime.toInstant().atZone(triggerFutureFireTime.getTrigger().getTimeZone().toZoneId());

                Map<String, Object> fieldValuesHolder = new HashMap<>();
                // A fresh values holder is filled from the params on each iteration, and
                // updateIssue then writes the due date for this execution time into the throwaway
                // issue, which is read back when the bean is built.
                dueDateWrapper.populateFromParams(fieldValuesHolder, AbstractIssue.changeParamsAsStringArray(params));
                ExecutionData executionData = ExecutionData.builder().executionTimestamp(creationTime)
                                                                     .executionType(FireHistoryEntryEntity.ExecutionType.SCHEDULED).build();
                dueDateWrapper.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder, executionData);
                Trigger currentTrigger = triggerFutureFireTime.getTrigger();

                //The "counterOfFutureExecutionsForTrigger" is for check if the job can increase priority of the last created issue in workflow
                if (!checkIfTriggersListContainsTrigger(listOfCheckedTriggersForFutureFires, currentTrigger)) {
                    listOfCheckedTriggersForFutureFires.add(currentTrigger);
                    counterOfFutureExecutionsForTrigger = 0;
                } else {
                    counterOfFutureExecutionsForTrigger++;
                }

                // Priorities are sorted by sequence from largest to smallest, so stepping forward
                // in the list moves to the next smaller sequence.
                List<Priority> priorities = priorityManager.getPriorities();
                Collections.sort(priorities, (o1, o2) -> -1 * (o1.getSequence().compareTo(o2.getSequence())));

                FireHistoryEntryEntity.ExecutionResult action = scheduledJobExecutionService.checkNextFireAction(scheduledJob, recentIssue, zonedCreationTime, FireHistoryEntryEntity.ExecutionType.SCHEDULED, currentTrigger, counterOfFutureExecutionsForTrigger);

                // The bean gets the count before it is incremented, and the count grows on every
                // fire whatever the action.
                FutureFireBean bean = getFutureFireBean(scheduledJob, creationTime, mutableIssue.getDueDate(), fireCount, action);
                fireCount++;

                // We simulate actions performed by JiraIssueJob over issue
                if (action == FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE) {
                    recentIssue = issueFactory.getIssue();
                    recentIssue.setPriority(issueFieldParamHelper.getPriority(scheduledIssue));
                } else if (action == FireHistoryEntryEntity.ExecutionResult.INCREASE_PRIORITY) {
                    // Finds the current priority by sequence and moves one step along the sorted
                    // list: with sequences 5,4,3,2,1 and current 3 it becomes 2. At the last entry
                    // there is no next one, so the priority stays.
                    Iterator<Priority> iterator = priorities.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getSequence().equals(recentIssue.getPriority().getSequence()) && iterator.hasNext()) {
                            recentIssue.setPriority(iterator.next());
                        }
                    }
                }

                fireBeans.add(bean);
            }
            
        }
        
        // Beans from all jobs are merged into one timeline ordered by time, then by result name,
        // job name and project key for ties.
        Comparator<FutureFireBean> sortFireBeans = Comparator
                .comparing(FutureFireBean::getExecutionTimestamp)
                .thenComparing(FutureFireBean::getExecutionResult)
                .thenComparing(FutureFireBean::getScheduledJobName)
                .thenComparing(FutureFireBean::getProjectKey);
        fireBeans.sort(sortFireBeans);
        
        return fireBeans;
    }


    /**
     * Tworzy FireHistoryEntryBean na podstawie FireHistoryEntry
     *
     * @param fireHistory
     * @return bean
     */
    public FireHistoryEntryBean getFireHistoryEntryBean(FireHistoryEntry fireHistory) {
        // Builds a history row. If the job no longer exists its name stays unset and access is
        // false. Project details are set only when the project still exists.
        FireHistoryEntryBean bean = new FireHistoryEntryBean();

        bean.setId(fireHistory.getId());

        ScheduledJob scheduledJob = scheduledJobService.read(fireHistory.getScheduledJobId());
        if (scheduledJob != null) {
            bean.setScheduledJobName(scheduledJob.getName());
            bean.setUserHasAccess(permissionService.hasPermissionForCurrentUser(scheduledJob));
        } else {
            bean.setUserHasAccess(false);
        }

        Project project = projectManager.getProjectObj(fireHistory.getProjectId());
        if (project != null) {
            bean.setProjectKey(project.getKey());
            bean.setProjectId(project.getId());
            bean.setProjectName(project.getName());
            bean.setProjectAvatarId(project.getAvatar().getId());
        }

        // Formatter z możliwością podania czasu
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
        bean.setScheduledJobId(Integer.toString(fireHistory.getScheduledJobId()));
        bean.setExecutionType(fireHistory.getExecutionType().name());
        bean.setExecutionResult(fireHistory.getExecutionResult().name());
        // Manual runs show who fired them, when that user still exists; workflow runs show the
        // issue whose transition started them, when it still exists; other types show neither.
        if (fireHistory.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)) {
            ApplicationUser firedBy = userManager.getUserByKey(fireHistory.getFiredBy());
            if (firedBy != null) {
                bean.setFiredByFullName(firedBy.getDisplayName());
                bean.setFiredByAvatar(avatarService.getAvatarAbsoluteURL(firedBy, firedBy, Avatar.Size.SMALL).toString());
            }
        } else if (fireHistory.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.WORKFLOW)) {
            Issue transitionSourceIssue = issueManager.getIssueObject(fireHistory.getTransitionSourceIssueId());
            if (transitionSourceIssue != null) {
                bean.setTransitionSource(getTransitionSourceBean(transitionSourceIssue));
            }
        }
        // When the issue still exists its creation time is shown; otherwise the recorded fire time
        // is used, so the row always has a time.
        Issue issue = issueManager.getIssueObject(fireHistory.getIssueId());
        if (issue != null) {
            bean.setIssueId(String.valueOf(issue.getId()));
            bean.setIssueKey(issue.getKey());
            bean.setCreatedTimestamp(issue.getCreated());
            bean.setCreatedTimeString(dateTimeFormatter.format(issue.getCreated()));
            bean.setIssueTypeName(issue.getIssueType().getNameTranslation());
            bean.setIssueTypeIcon(issue.getIssueType().getCompleteIconUrl());
            bean.setIssueStatusName(issue.getStatus().getNameTranslation());
            bean.setIssueStatusColor(issue.getStatus().getStatusCategory().getColorName());
            bean.setIssueSummary(issue.getSummary());
        } else {
            bean.setCreatedTimestamp(fireHistory.getFiredAt());
            bean.setCreatedTimeString(dateTimeFormatter.format(fireHistory.getFiredAt()));
        }
        bean.setErrorMessage(fireHistory.getErrorMessage());
        bean.setErrorStacktrace(fireHistory.getErrorStacktrace());
        
        // Only created issues the service reports as still existing are turned into beans.
        List<CreatedIssue> createdIssues = fireHistory.getCreatedIssues();
        List<CreatedIssue> existingCreatedIssues = createdIssueService.getExistingCreatedIssues(createdIssues);
        List<CreatedIssueBean> existingCreatedIssueBeans = getCreatedIssueBeans(existingCreatedIssues);
        bean.setCreatedIssues(existingCreatedIssueBeans);

        return bean;
    }

    private List<CreatedIssueBean> getCreatedIssueBeans(List<CreatedIssue> createdIssues) {
        // Keeps the input order; beans are added only when non-null.
        List<CreatedIssueBean> beans = new LinkedList<>();
        for (CreatedIssue createdIssue : createdIssues) {
            CreatedIssueBean bean = getCreatedIssueBean(createdIssue);
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }

    private CreatedIssueBean getCreatedIssueBean(CreatedIssue createdIssue) {
        // The issue id is always set; key, summary, type and status are filled only when the issue
        // can be loaded.
        CreatedIssueBean bean = new CreatedIssueBean();
        bean.setIssueId(createdIssue.getIssueId());

        Issue issue = issueManager.getIssueObject(createdIssue.getIssueId());
        if (issue != null) {
            bean.setIssueKey(issue.getKey());
            bean.setIssueSummary(issue.getSummary());
            bean.setIssueTypeId(issue.getIssueTypeId());
            bean.setIssueTypeName(issue.getIssueType().getNameTranslation());
            bean.setIssueTypeIcon(issue.getIssueType().getCompleteIconUrl());
            bean.setIssueStatusName(issue.getStatus().getNameTranslation());
            bean.setIssueStatusColor(issue.getStatus().getStatusCategory().getColorName());
        }
        return bean;
    }

    /**
     * Tworzy TransitionSourceBean na podstawie Issue
     *
     * @param issue
     * @return transitionSourceBean
     */
    public TransitionSourceBean getTransitionSourceBean(Issue issue) {
        // Holds only what is needed to show the source issue: key, translated type name and type
        // icon.
        TransitionSourceBean transitionSourceBean = new TransitionSourceBean();


        transitionSourceBean.setIssueKey(issue.getKey());
        transitionSourceBean.setIssueTypeName(issue.getIssueType().getNameTranslation());
        transitionSourceBean.setIssueTypeIcon(issue.getIssueType().getCompleteIconUrl());

        return transitionSourceBean;
    }

    public ProjectBean getProjectBean(Project project) {
        // Copies id, key and name and adds the project's small avatar URL.
        ProjectBean projectBean = new ProjectBean();
        projectBean.setId(project.getId());
        projectBean.setKey(project.getKey());
        projectBean.setName(project.getName());
        projectBean.setAvatar(avatarService.getProjectAvatarAbsoluteURL(project, Avatar.Size.SMALL).toString());
        return projectBean;
    }

    public List<ProjectBean> getProjectBeans(Collection<Project> projects) {
        return projects.stream().map(this::getProjectBean).collect(Collectors.toList());
    }

    public UserBean getUserBean(ApplicationUser user){
        // Copies key, name, display name and email and adds the user's small avatar URL, looked up
        // with the user as both viewer and subject.
        UserBean userBean = new UserBean();
        userBean.setUserKey(user.getKey());
        userBean.setUserName(user.getName());
        userBean.setUserDisplayName(user.getDisplayName());
        userBean.setEmailAddress(user.getEmailAddress());
        userBean.setAvatar(avatarService.getAvatarAbsoluteURL(user, user, Avatar.Size.SMALL).toString());
        return userBean;
    }

    public List<UserBean> getUserBeans(Collection<ApplicationUser> users) {
        return users.stream().map(this::getUserBean).collect(Collectors.toList());
    }

    public TriggerFutureFireTimeBean getFireTimePreviewBean(TriggerFutureFireTime triggerFutureFireTime) {
        // Preview of one trigger firing; the fire time and the trigger's start and end dates are
        // formatted in the trigger's own zone, each only when present. The calendar-cancelled flag
        // is passed through so cancelled runs can still be listed.
        Trigger trigger = triggerFutureFireTime.getTrigger();
        Timestamp fireTime = triggerFutureFireTime.getFireTime();
        String fireTimeString = null;
        if (fireTime != null) {
            fireTimeString = issueFieldParamHelper.getDateTimeFormatted(fireTime, trigger.getTimeZone());
        }
        Timestamp startDate = trigger.getStartDate();
        Timestamp endDate = trigger.getEndDate();
        String startDateFormatted = null;
        String endDateFormatted = null;
        if (startDate != null) {
            startDateFormatted = issueFieldParamHelper.getDateTimeFormatted(startDate, trigger.getTimeZone());
        }
        if (endDate != null) {
            endDateFormatted = issueFieldParamHelper.getDateTimeFormatted(endDate, trigger.getTimeZone());
        }

        return TriggerFutureFireTimeBean.builder()
                .fireTime(fireTime).fireTimeString(fireTimeString)
                .triggerId(trigger.getId())
                .triggerType(trigger.getTriggerType())
                .triggerExpression(triggerService.getTriggerExpression(trigger))
                .triggerExpressionSummary(triggerService.getTriggerExpressionSummary(trigger))
                .startDateFormatted(startDateFormatted)
                .endDateFormatted(endDateFormatted)
                .cancelledByCalendar(triggerFutureFireTime.isCancelledByCalendar())
                .build();
    }

    public CalendarBean getCalendarBean(Calendar calendar){
        // Copies the calendar and converts every date entry through getCalendarDateBean, so each
        // date is a string in the calendar service's format.
        CalendarBean calendarBean = new CalendarBean();

        calendarBean.setId(calendar.getId());
        calendarBean.setName(calendar.getName());
        calendarBean.setCalendarType(calendar.getCalendarType().toString());
        calendarBean.setProjectId(calendar.getProjectId());
        calendarBean.setCalendarDates(calendar.getCalendarDateList().stream()
                .map(this::getCalendarDateBean)
                .collect(Collectors.toList()));
        return calendarBean;
    }

    public CalendarDateBean getCalendarDateBean(CalendarDate calendarDate){
        // The date is formatted by the calendar service; id and description pass through.
        CalendarDateBean calendarDateBean = new CalendarDateBean();
        calendarDateBean.setId(calendarDate.getId());
        calendarDateBean.setDescription(calendarDate.getDescription());
        calendarDateBean.setDate(calendarService.formatDate(calendarDate.getDate()));
        return calendarDateBean;
    }

    public Calendar getCalendar(CalendarBean calendarBean) {
        // A null date list becomes an empty list. The calendar type name goes through
        // Enum.valueOf, which throws for an unknown or null name.
        List<CalendarDate> calendarDates;
        if (calendarBean.getCalendarDates() != null) {
            calendarDates = calendarBean.getCalendarDates().stream()
                    .map(this::getCalendarDate)
                    .collect(Collectors.toList());
        } else {
            calendarDates = new ArrayList<>();
        }

        return Calendar.builder()
                .id(calendarBean.getId())
                .name(calendarBean.getName())
                .calendarType(CalendarEntity.CalendarType.valueOf(calendarBean.getCalendarType()))
                .projectId(calendarBean.getProjectId())
                .calendarDateList(calendarDates)
                .build();
    }

    public CalendarDate getCalendarDate(CalendarDateBean calendarDateBean) {
        // The string date is parsed back by the calendar service, the reverse of
        // getCalendarDateBean.
        return CalendarDate.builder()
                .id(calendarDateBean.getId())
                .description(calendarDateBean.getDescription())
                .date(calendarService.parseDate(calendarDateBean.getDate()))
                .build();
    }

    public CalendarListBean getCalendarListBean(List<Calendar> calendars, Optional<Calendar> defaultCalendar) {
        // All calendars are converted in order; the default is set only when present, otherwise it
        // stays unset.
        CalendarListBean calendarListBean = new CalendarListBean();
        calendarListBean.setCalendars(calendars.stream().map(this::getCalendarBean).collect(Collectors.toList()));
        if (defaultCalendar.isPresent()) {
            calendarListBean.setDefaultCalendar(getCalendarBean(defaultCalendar.get()));
        }
        return calendarListBean;
    }

    public StatusBean getStatusBean(Status status) {
        // The name is the translated status name and the colour comes from the status category.
        StatusBean statusBean = new StatusBean();
        statusBean.setId(status.getId());
        statusBean.setName(status.getNameTranslation());
        statusBean.setColor(status.getStatusCategory().getColorName());
        return statusBean;
    }

    public Status getStatus(StatusBean statusBean) {
        // Returns null when the bean has no status id; otherwise the status manager looks the id
        // up.
        Status status = null;
        String statusId = statusBean.getId();
        if (statusId != null) {
            status = statusManager.getStatus(statusId);
        }
        return status;
    }

    public List<FireHistoryEntryBean> getFireHistoryEntryBeans(List<FireHistoryEntry> fireHistory) {
        // Converts entries in order, keeping only non-null beans.
        List<FireHistoryEntryBean> beans = new ArrayList<>();
        for (FireHistoryEntry entry : fireHistory) {
            FireHistoryEntryBean bean = getFireHistoryEntryBean(entry);
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }

    public GlobalPropertiesBean getGlobalPropertiesBean() {
        // Each limit is set only when the global integer property is present, otherwise the bean
        // keeps its own default.
        GlobalPropertiesBean bean = new GlobalPropertiesBean();

        jiraPropertyService.getGlobalIntegerProperty(JiraPropertyService.GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS)
                .ifPresent(bean::setMaxAmountFutureFireTimes);
        
        jiraPropertyService.getGlobalIntegerProperty(JiraPropertyService.GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES)
                .ifPresent(bean::setMaxAmountCreatedIssues);

        jiraPropertyService.getGlobalIntegerProperty(JiraPropertyService.GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES)
                .ifPresent(bean::setMaxAmountFailedIssues);
        
        // These three settings come as value plus editable flag, built by
        // getGlobalBooleanPropertyBean.
        bean.setEnabledWorkflow(getGlobalBooleanPropertyBean(JiraPropertyService.GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF));
        
        bean.setHideInaccessibleSI(getGlobalBooleanPropertyBean(JiraPropertyService.GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES));
        
        bean.setHideScheduledJobInformation(getGlobalBooleanPropertyBean(JiraPropertyService.GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS));

        // The share-editable setting is copied as a plain boolean without an editable flag.
        boolean isShareSettingsEditable = jiraPropertyService.getGlobalBooleanPropertyValue(JiraPropertyService.GlobalBooleanProperty.ENABLE_SJ_SHARE_SETTINGS_EDITABLE);
        bean.setShareSettingsEditable(isShareSettingsEditable);
        
        return bean;
    }

    private GlobalBooleanPropertyBean getGlobalBooleanPropertyBean(JiraPropertyService.GlobalBooleanProperty property) {
        // Pairs a global boolean's value with whether it may be changed, both read from the
        // property service.
        GlobalBooleanPropertyBean globalBooleanPropertyBean = new GlobalBooleanPropertyBean();
        globalBooleanPropertyBean.setValue(jiraPropertyService.getGlobalBooleanPropertyValue(property));
        globalBooleanPropertyBean.setEditable(jiraPropertyService.isGlobalBooleanPropertyEditable(property));
        return globalBooleanPropertyBean;
    }

    public ProjectPropertiesBean getProjectPropertiesBean(Long projectId) {
        // Values are read for the given project, while each editable flag comes from the matching
        // global setting.
        ProjectPropertiesBean projectPropertiesBean = new ProjectPropertiesBean();
        
        projectPropertiesBean.setEnableWorkflowSIInCalendarDayOff(jiraPropertyService.getProjectBooleanProperty(projectId, JiraPropertyService.ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF));
        projectPropertiesBean.setHideInaccessibleSI(jiraPropertyService.getProjectBooleanProperty(projectId, JiraPropertyService.ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES));
        projectPropertiesBean.setHideSIInfoInIssueDetails(jiraPropertyService.getProjectBooleanProperty(projectId, JiraPropertyService.ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS));

        projectPropertiesBean.setEnableWorkflowSIInCalendarDayOffEditable(jiraPropertyService.isGlobalBooleanPropertyEditable(JiraPropertyService.GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF));
        projectPropertiesBean.setHideInaccessibleSIEditable(jiraPropertyService.isGlobalBooleanPropertyEditable(JiraPropertyService.GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES));
        projectPropertiesBean.setHideSIInfoInIssueDetailsEditable(jiraPropertyService.isGlobalBooleanPropertyEditable(JiraPropertyService.GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS));
        
        return projectPropertiesBean;
    }

    public ProjectsStatisticsBean getProjectsStatisticBean(List<Project> projects) {
        // Builds one statistics row per project and adds totals over the whole instance.
        ProjectsStatisticsBean bean = new ProjectsStatisticsBean();
        
        List<ProjectStatisticsBean> projectStatisticsBeans = projects.stream().map(this::getProjectStatisticBean).collect(Collectors.toList());
        bean.setProjects(projectStatisticsBeans);

        // The scheduler total counts only created issues that still exist, and the issue total
        // comes from Jira's own issue count.
        int totalCreatedBySchedulerIssues = createdIssueService.countAllExistingIssues();
        bean.setTotalIssuesCreatedBySchedulerAmount(totalCreatedBySchedulerIssues);

        long totalCreatedIssues = issueManager.getIssueCount();
        bean.setTotalNumberOfIssues(totalCreatedIssues);

        bean.setTotalScheduledIssuesAmount(scheduledJobService.countForAll());

        // The overall percentage uses the instance-wide totals, not the sum of project rows.
        bean.setTotalPercentageOfSIs(getPercentageOfIssuesCreatedWithScheduler(totalCreatedBySchedulerIssues, totalCreatedIssues));

        // The subtask total is the sum of the per-project subtask counts.
        int sumOfCreatedSubtasks = projectStatisticsBeans.stream().mapToInt(ProjectStatisticsBean::getSubtasksOfSICreatedAmount).sum();
        bean.setTotalSubtasksOfSICreatedAmount(sumOfCreatedSubtasks);
        
        return bean;
    }
    
    public ProjectStatisticsBean getProjectStatisticBean(Project project) {
        // Counts existing scheduler-created issues, scheduled jobs, created subtasks and all
        // issues for one project and derives the scheduler share from them.
        Long projectId = project.getId();

        int createdIssuesAmount = createdIssueService.countExistingIssuesForProject(projectId);

        ProjectStatisticsBean bean = new ProjectStatisticsBean();
        bean.setProjectId(String.valueOf(projectId));
        bean.setProjectName(project.getName());
        bean.setProjectKey(project.getKey());
        bean.setScheduledIssuesAmount(scheduledJobService.countForProject(projectId));
        bean.setIssuesCreatedBySchedulerAmount(createdIssuesAmount);
        bean.setSubtasksOfSICreatedAmount(createdIssueService.countExistingSubtasksOfSIForProject(projectId));
        bean.setNumberOfIssues(issueManager.getIssueCountForProject(projectId));
        bean.setPercentageOfSIs(getPercentageOfIssuesCreatedWithScheduler(bean.getIssuesCreatedBySchedulerAmount(), bean.getNumberOfIssues()));
        bean.setAvatarURL(avatarService.getProjectAvatarAbsoluteURL(project, Avatar.Size.SMALL).toString());
        ProjectCategory projectCategory = project.getProjectCategoryObject();
        // Projects without a category get an empty category name instead of null.
        bean.setProjectCategoryName(projectCategory == null ? "" : projectCategory.getName());
        return bean;
    }
    
    private double getPercentageOfIssuesCreatedWithScheduler(int createdBySchedulerAmount, long allIssuesAmount) {
        // Example: 25 scheduler issues out of 200 gives 0.125 × 100 = 12.5. With no issues at all
        // the result is 0.0 rather than the NaN that 0.0/0.0 would give.
        int showInPercentage = 100;
        return allIssuesAmount == 0 ? 0.0 : ((double) createdBySchedulerAmount / (double) allIssuesAmount) * showInPercentage;
    }

    public IssueFieldBean getIssueFieldBean(IssueField issueField) {
        // Copies the field id and its HTML as given.
        return IssueFieldBean.builder().fieldId(issueField.getFieldId()).fieldHtml(issueField.getFieldHtml()).build();
    }

    public ProjectRoleBean getProjectRoleBean(ProjectRole role, boolean checked) {
        // Passes the role and the checked flag straight to the bean constructor.
        return new ProjectRoleBean(role, checked);
    }

    public ProjectRoleBean getProjectRoleBean(ProjectRole role) {
        // Copies id and name only, without a checked flag.
        ProjectRoleBean bean = new ProjectRoleBean();
        Long id = role.getId();
        String name = role.getName();
        bean.setId(id);
        bean.setName(name);
        return bean;
    }
    
    private boolean checkIfTriggersListContainsTrigger(List<Trigger> listOfTriggers, Trigger trigger){
        // Membership is decided by List.contains, so it depends on how Trigger defines equality.
        return listOfTriggers.contains(trigger);
    }
}
