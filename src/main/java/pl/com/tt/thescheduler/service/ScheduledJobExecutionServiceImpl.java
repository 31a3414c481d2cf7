/*
 * Runs scheduled jobs and records each run as a fire history entry. The manual, scheduled and
 * workflow-transition entry points each pick a performer and a trigger, then share
 * executeScheduledJob. That method checks the license and the job's validity, asks
 * checkNextFireAction what to do, and then raises the priority of the last created issue, creates
 * a new issue with its subtasks and links, or does nothing. The entry point finishes the returned
 * history builder and persists it through scheduledJobService. Manual runs set a recent-manual
 * flag on the job's triggers, the other runs clear it, and checkNextFireAction reads it to decide
 * whether to skip.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.OperationContextImpl;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.fields.FieldWrapper;
import pl.com.tt.thescheduler.fields.FieldWrapperHelper;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.WorkflowTransition;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionType;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.service.triggers.ExecutionState;
import pl.com.tt.thescheduler.service.triggers.ScheduleState;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.CALENDAR_DAY_OFF;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.FAILED;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.INCREASE_PRIORITY;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.NONE;
import static pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity.ExecutionResult.SKIPPED;
import static pl.com.tt.thescheduler.service.JiraPropertyService.ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF;

/**
 * Spring bean whose fields are all final injected services, so per-run data travels only through
 * method arguments and the fire history builder.
 */
@Component
public class ScheduledJobExecutionServiceImpl implements ScheduledJobExecutionService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledJobExecutionServiceImpl.class);
    /**
     * Value given to the one-off trigger built for manual runs; checkNextFireAction returns
     * CREATE_ISSUE for MANUAL before it reads any trigger flag.
     */
    private static final Boolean DEFAULT_SKIP_SCHEDULED_EXECUTION_AFTER_MANUAL_EXECUTION = false;
    /**
     * Field ids skipped while filling a new issue from its layout, because project and issue type
     * are set directly before the screen renderer is built.
     */
    private static final String PROJECT_FIELD_ID = "project";
    private static final String ISSUE_TYPE_FIELD_ID = "issuetype";

    private final CalendarService calendarService;
    private final ScheduledJobService scheduledJobService;
    private final ScheduledIssueService scheduledIssueService;
    private final ValidationService validationService;
    private final FieldWrapperHelper fieldWrapperHelper;
    private final ConstantsManager constantsManager;
    private final SubTaskManager subTaskManager;
    private final IssueFactory issueFactory;
    private final IssueManager issueManager;
    private final FieldManager fieldManager;
    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final IssueLinkManager issueLinkManager;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final I18nHelper.BeanFactory i18nHelperBeanFactory;
    private final IssueFieldParamService issueFieldParamHelper;
    private final InterpolationService interpolationService;
    private final FireHistoryService fireHistoryService;
    private final TriggerService triggerService;
    private final JiraPropertyService jiraPropertyService;
    private final WorkflowService workflowService;

    @Autowired
    public ScheduledJobExecutionServiceImpl(@ComponentImport final ConstantsManager constantsManager,
                                            @ComponentImport final SubTaskManager subTaskManager,
                                            @ComponentImport final IssueFactory issueFactory,
                                            @ComponentImport final IssueManager issueManager,
                                            @ComponentImport final FieldManager fieldManager,
                                            @ComponentImport final FieldScreenRendererFactory fieldScreenRendererFactory,
                                            @ComponentImport final IssueLinkManager issueLinkManager,
                                            @ComponentImport final IssueSecurityLevelManager issueSecurityLevelManager,
                                            @ComponentImport final ProjectManager projectManager,
                                            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
                                            @ComponentImport final I18nHelper.BeanFactory i18nHelperBeanFactory,
                                            final CalendarService calendarService,
                                            final ScheduledIssueService scheduledIssueService,
                                            final ScheduledJobService scheduledJobService,
                                            final ValidationService validationService,
                                            final FieldWrapperHelper fieldWrapperHelper,
                                            final IssueFieldParamService issueFieldParamHelper,
                                            final InterpolationService interpolationService,
                                            final FireHistoryService fireHistoryService,
                                            final TriggerService triggerService,
                                            final JiraPropertyService jiraPropertyService,
                                            final WorkflowService workflowService) {
        this.constantsManager = constantsManager;
        this.subTaskManager = subTaskManager;
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueLinkManager = issueLinkManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.i18nHelperBeanFactory = i18nHelperBeanFactory;
        this.scheduledIssueService = scheduledIssueService;
        this.calendarService = calendarService;
        this.scheduledJobService = scheduledJobService;
        this.validationService = validationService;
        this.fieldWrapperHelper = fieldWrapperHelper;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.interpolationService = interpolationService;
        this.fireHistoryService = fireHistoryService;
        this.triggerService = triggerService;
        this.jiraPropertyService = jiraPropertyService;
        this.workflowService = workflowService;
    }

    @Override
    public FireHistoryEntry executeManually(final ScheduledJob scheduledJob) {
        // Manual runs are attributed to the user who started them, while the issue work inside
        // executeScheduledJob still runs as the job creator.
        final ApplicationUser performer = jiraAuthenticationContext.getLoggedInUser();
        Trigger trigger = Trigger.builder().skipScheduledExecutionAfterManual(DEFAULT_SKIP_SCHEDULED_EXECUTION_AFTER_MANUAL_EXECUTION).build();
        FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder = executeScheduledJob(scheduledJob, ZonedDateTime.now(), ExecutionType.MANUAL, performer, trigger);
        // Every trigger of the job is flagged after the run, so the next scheduled or workflow run
        // of each trigger can come out SKIPPED when that trigger has
        // skipScheduledExecutionAfterManual set.
        scheduledJob.getTriggers().forEach(triggerService::setRecentExecutionSJAsManual);
        return scheduledJobService.createFireHistoryEntry(fireHistoryEntryBuilder.build());
    }

    @Override
    public FireHistoryEntry executeAsScheduled(final ScheduledJob scheduledJob, final ZonedDateTime executionTime, Trigger trigger) {
        // Scheduled runs have no interactive user, so the performer and the acting user are both
        // the job creator.
        final ApplicationUser performer = issueFieldParamHelper.getSJCreator(scheduledJob);
        FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder = executeScheduledJob(scheduledJob, executionTime, ExecutionType.SCHEDULED, performer, trigger);
        // The flag set by a manual run was already read by checkNextFireAction during this
        // execution; clearing it afterwards means only the first run after a manual one can be
        // skipped.
        if (trigger.isRecentManualExecutionSj()) {
            triggerService.setRecentExecutionSJAsNotManual(trigger);
        }
        return scheduledJobService.createFireHistoryEntry(fireHistoryEntryBuilder.build());
    }

    @Override
    public List<FireHistoryEntry> executeTriggersForTransition(final WorkflowTransition workflowTransition) {
        // One instant is taken for the whole batch, so every trigger is filtered and executed
        // against the same time.
        Instant now = Instant.now();
        List<Trigger> triggers = triggerService.getTriggersForTransition(workflowTransition);
        // Disabled jobs yield null from executeWorkflowTrigger and are dropped, so the list holds
        // only entries that were persisted.
        return triggers.stream()
                .filter(trigger -> isTriggerWithinDateRange(trigger, now))
                .map(trigger -> executeWorkflowTrigger(trigger, workflowTransition, now))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    /**
     * Both bounds are exclusive and a null bound is open: with start 10:00 and no end, a
     * transition at exactly 10:00 is excluded and one at 10:01 passes.
     */
    private boolean isTriggerWithinDateRange(Trigger trigger, Instant currentTime) {
        return (trigger.getStartDate() == null || trigger.getStartDate().toInstant().isBefore(currentTime))
                && (trigger.getEndDate() == null || trigger.getEndDate().toInstant().isAfter(currentTime));
    }

    private FireHistoryEntry executeWorkflowTrigger(final Trigger trigger, final WorkflowTransition workflowTransition, final Instant currentTime) {
        ScheduledJob scheduledJob = scheduledJobService.readForTrigger(trigger);
        // A disabled job produces no fire history entry at all, unlike a FAILED or SKIPPED run.
        if (scheduledJob.getDisabled()) {
            return null;
        } else {
            // The shared instant is expressed in the trigger's own time zone, so the calendar
            // check that receives executionTime sees it in that zone.
            ZonedDateTime zonedExecutionTime = currentTime.atZone(trigger.getTimeZone().toZoneId());
            ApplicationUser performer = issueFieldParamHelper.getSJCreator(scheduledJob);
            FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder = executeScheduledJob(scheduledJob, zonedExecutionTime, ExecutionType.WORKFLOW, performer, trigger);
            if (trigger.isRecentManualExecutionSj()) {
                triggerService.setRecentExecutionSJAsNotManual(trigger);
            }
            // Records which issue's transition fired the job; it is set after execution, just
            // before the entry is built and persisted.
            fireHistoryEntryBuilder.transitionSourceIssueId(workflowTransition.getIssueId());
            return scheduledJobService.createFireHistoryEntry(fireHistoryEntryBuilder.build());
        }
    }

    private FireHistoryEntry.FireHistoryEntryBuilder executeScheduledJob(final ScheduledJob scheduledJob,
                                                                         final ZonedDateTime executionTime,
                                                                         final ExecutionType executionType,
                                                                         final ApplicationUser performer,
                                                                         final Trigger trigger) {
        // The same timestamp becomes the entry's firedAt and the execution time handed to field
        // wrappers, so both agree.
        final Timestamp executionTimestamp = Timestamp.from(executionTime.toInstant());
        ExecutionData executionData = ExecutionData
                .builder()
                .executionTimestamp(executionTimestamp)
                .executionType(executionType)
                .performer(performer)
                .build();
        log.debug(scheduledJob.getId() + " EXECUTING");
        // creatorUser does all issue work below, while performer only fills firedBy; for manual
        // runs the two can differ.
        final ApplicationUser creatorUser = issueFieldParamHelper.getSJCreator(scheduledJob);

        FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder =
                FireHistoryEntry.builder()
                        .firedBy(performer != null ? performer.getKey() : null)
                        .firedAt(executionTimestamp)
                        .executionType(executionType)
                        .scheduledJobId(scheduledJob.getId())
                        .projectId(scheduledJob.getProjectId());
        // A license failure returns before validation and before any issue work, so the entry is
        // FAILED with no issue id.
        if (!TheSchedulerManager.getInstance().isLicenseValid()) {
            String errorMessage = "Scheduled Job ID '" + scheduledJob.getId() + "': CANNOT EXECUTE - EXPIRED TRIAL LICENSE";
            log.error(errorMessage);
            return fireHistoryEntryBuilder.executionResult(FAILED).errorMessage(errorMessage);
        }
        final ScheduledIssueValidationResult validationResult = validationService.validateScheduledJob(scheduledJob);
        if (validationResult.getErrorCollection().hasAnyErrors()) {
            final ErrorCollection errorCollection = validationResult.getErrorCollection();
            Collection<String> errorMessages = errorCollection.getErrorMessages();
            // Each message is followed by a line separator, so errors "A" and "B" give "A",
            // separator, "B", separator, including a trailing one.
            StringBuilder errorMessageBuilder = new StringBuilder();
            for (String errorMessage : errorMessages) {
                log.error("ERROR: " + errorMessage);
                errorMessageBuilder.append(errorMessage);
                errorMessageBuilder.append(System.lineSeparator());
            }
            return fireHistoryEntryBuilder.executionResult(FAILED).errorMessage(errorMessageBuilder.toString());
        }

        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        // checkNextFireAction returns one of the cases handled below; any other value falls to
        // default and is stored as NONE.
        ExecutionResult executionResult = checkNextFireAction(scheduledJob, executionTime, executionType, trigger);
        ApplicationUser originalLoggedInUser = jiraAuthenticationContext.getLoggedInUser();
        // Issue creation and updates run as the job creator. The original user is restored on
        // every exit path by the finally block.
        jiraAuthenticationContext.setLoggedInUser(creatorUser);
        try {
            // Starts as the last created issue, so an INCREASE_PRIORITY run records the issue it
            // changed; the other branches replace it.
            Long realIssueId = scheduledIssue.getLastRealIssueId();
            switch (executionResult) {
                case INCREASE_PRIORITY:
                    increasePriority(scheduledIssue, creatorUser);
                    break;
                case CREATE_ISSUE:
                    realIssueId = createNewIssue(scheduledIssue, scheduledJob, creatorUser, fireHistoryEntryBuilder, executionData).getId();
                    break;
                case NONE:
                // Nothing was created, so the entry carries no issue id.
                case CALENDAR_DAY_OFF:
                    realIssueId = null;
                    break;
                case SKIPPED:
                    realIssueId = null;
                    break;
                // default reports NONE but leaves realIssueId at the last real issue id.
                default:
                    executionResult = NONE;
            }
            return fireHistoryEntryBuilder.issueId(realIssueId).executionResult(executionResult);
        } catch (CreateException ex) {
            log.error("Error during creating issue by The Scheduler!", ex);
            return fireHistoryEntryBuilder.executionResult(FAILED).errorMessage(ex.getMessage()).errorStacktrace(ExceptionUtils.getStackTrace(ex));
        } finally {
            jiraAuthenticationContext.setLoggedInUser(originalLoggedInUser);
        }
    }

    /**
     * Precondition: checkNextFireAction returns INCREASE_PRIORITY only when the last issue exists
     * and has a priority, which getNextPriorityId needs. When the priority is already the top one
     * nothing is updated; otherwise the update dispatches ISSUE_UPDATED with mail sending turned
     * off.
     */
    private void increasePriority(final AbstractScheduledIssue scheduledIssue, final ApplicationUser creatorUser) {
        final MutableIssue recentIssue = issueManager.getIssueObject(scheduledIssue.getLastRealIssueId());
        Priority priority = recentIssue.getPriority();
        final Optional<String> nextPriorityId = getNextPriorityId(priority);
        nextPriorityId.ifPresent(s -> {
            recentIssue.setPriorityId(s);
            issueManager.updateIssue(creatorUser, recentIssue, EventDispatchOption.ISSUE_UPDATED, false);
        });
    }

    private Issue createNewIssue(final AbstractScheduledIssue scheduledIssue,
                                 final ScheduledJob scheduledJob,
                                 final ApplicationUser creatorUser,
                                 final FireHistoryEntry.FireHistoryEntryBuilder fireHistoryEntryBuilder,
                                 final ExecutionData executionData) throws CreateException {
        // Project and issue type come from the job and the other fields from the wrapper loop;
        // summary and description are interpolated before the issue is stored.
        MutableIssue mutableIssue = getIssueFromScheduledIssue(scheduledIssue, creatorUser, scheduledJob, executionData);
        mutableIssue = parseVariables(mutableIssue, scheduledJob);
        Issue mainIssue = issueManager.createIssueObject(creatorUser, mutableIssue);
        // The transition to the configured initial status runs after creation and is given this
        // run's history builder.
        if (scheduledIssue.getInitialStatus() != null) {
            workflowService.transitionCreatedIssueToInitialStatus(mainIssue, scheduledIssue.getInitialStatus(), creatorUser, fireHistoryEntryBuilder);
        }
        // Subtasks are built only for a ScheduledIssue whose project allows subtasks; a
        // ScheduledSubtask is handled below instead.
        if ((scheduledIssue instanceof ScheduledIssue) && scheduledIssueService.isSubtasksAvaliable(mainIssue.getProjectObject())) {
            List<SISubtask> siSubtaskList = scheduledJob.getSubtasks();
            // Sorts the job's own list in place by SISubtask's natural order, which fixes the
            // order in which subtasks are created and linked.
            Collections.sort(siSubtaskList);
            for (SISubtask sISubtask : siSubtaskList) {
                MutableIssue mutableSubtask = getIssueFromScheduledIssue(sISubtask, creatorUser, scheduledJob, executionData);
                mutableSubtask = parseVariables(mutableSubtask, scheduledJob);
                Issue issueSubtask = issueManager.createIssueObject(creatorUser, mutableSubtask);
                subTaskManager.createSubTaskIssueLink(mainIssue, issueSubtask, creatorUser);
            }
        }
        if (scheduledIssue instanceof ScheduledSubtask) {
            // A scheduled subtask becomes a child of its fixed parent issue.
            Issue parentIssue = issueManager.getIssueObject(((ScheduledSubtask) scheduledIssue).getParentIssueId());
            subTaskManager.createSubTaskIssueLink(parentIssue, mainIssue, creatorUser);
        }
        // Read before this run's entry is persisted, since the caller persists it after this
        // returns, so the list holds only earlier runs and the new issue is never linked to
        // itself.
        List<FireHistoryEntry> historyIssueIds = fireHistoryService.getFireHistoryEntryForScheduledJob(scheduledJob.getId());
        // Link modes other than ALL and LAST fall out of the switch without linking.
        if (scheduledIssue.getCreateLinked() != IssuesInterface.CreateLinkedType.NONE && historyIssueIds != null) {
            switch (scheduledIssue.getCreateLinked()) {
                case ALL:
                case LAST:
                    int linkedIssues = 0;
                    // Walks the history from its last element back, skipping entries whose issue
                    // cannot be loaded. Example with issue ids 5, 7, 9 where 9 is gone: LAST skips
                    // 9, links 7 and stops; ALL links 7 and 5.
                    for (int i = historyIssueIds.size() - 1; i >= 0; i--) {
                        Long historyIssueId = historyIssueIds.get(i).getIssueId();
                        if (issueManager.getIssueObject(historyIssueId) != null) {
                            // The new issue is the source and the earlier issue the destination,
                            // using the scheduled issue's link type.
                            issueLinkManager.createIssueLink(mainIssue.getId(), historyIssueId, scheduledIssue.getIssueLinkTypeId(), null, creatorUser);
                            linkedIssues += 1;
                        }
                        if (linkedIssues >= 1 && scheduledIssue.getCreateLinked() == IssuesInterface.CreateLinkedType.LAST) {
                            break;
                        }
                    }
                    break;
            }
        }
        return mainIssue;
    }

    /**
     * Builds an unsaved issue for the main issue and for each subtask. Every field of the
     * create-screen layout for the project and type is filled from the scheduled issue's params or
     * from defaults, validated and then written; a failing field is logged and left unset so the
     * rest still get filled.
     */
    public MutableIssue getIssueFromScheduledIssue(final AbstractIssue scheduledIssue, final ApplicationUser creatorUser, final ScheduledJob scheduledJob, final ExecutionData executionData) {
        MutableIssue mutableIssue = issueFactory.getIssue();
        Long projectId = scheduledJob.getProjectId();
        Long issueTypeId = scheduledIssue.getIssueTypeId();
        mutableIssue.setProjectId(projectId);
        // Project and issue type must be set before the renderer is created, because the
        // create-screen layout is chosen from them.
        mutableIssue.setIssueTypeId(issueTypeId.toString());
        final FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(mutableIssue, IssueOperations.CREATE_ISSUE_OPERATION);
        final Map<String, Field> fields = scheduledIssue.getFields();
        final Map<String, List<Param>> params = scheduledIssue.getParams();
        final List<FieldLayoutItem> fieldLayoutItems = fieldScreenRenderer.getFieldLayout().getFieldLayoutItems();
        for (FieldLayoutItem fieldLayoutItem : fieldLayoutItems) {
            final OrderableField orderableField = fieldLayoutItem.getOrderableField();
            if (orderableField != null) {
                if (!orderableField.getId().equalsIgnoreCase(PROJECT_FIELD_ID) && !orderableField.getId().equalsIgnoreCase(ISSUE_TYPE_FIELD_ID)) {
                    // A fresh values holder and error collection per field keep one field's values
                    // and errors from carrying into the next.
                    Map<String, Object> fieldValuesHolder = new HashMap<>();
                    OperationContext operationContext = new OperationContextImpl(IssueOperations.CREATE_ISSUE_OPERATION, fieldValuesHolder);
                    final ErrorCollection errorCollection = new SimpleErrorCollection();
                    Locale locale = Locale.getDefault();
                    I18nHelper i18nHelper = i18nHelperBeanFactory.getInstance(locale);
                    FieldWrapper fieldWrapper = fieldWrapperHelper.getFieldWrapper(orderableField, scheduledJob);
                    try {
                        if (fields.containsKey(orderableField.getId())) {
                            // The wrapper receives every parameter of the scheduled issue
                            // converted to string arrays, not only this field's.
                            fieldWrapper.populateFromParams(fieldValuesHolder, AbstractIssue.changeParamsAsStringArray(params));
                        } else {
                            // Fields the scheduled issue does not define get the defaults the
                            // wrapper derives for this issue.
                            fieldWrapper.populateDefaults(fieldValuesHolder, mutableIssue);
                        }
                        fieldWrapper.validateParams(operationContext, errorCollection, i18nHelper, mutableIssue, fieldScreenRenderer.getFieldScreenRenderLayoutItem(orderableField));
                        if (!errorCollection.hasAnyErrors()) {
                            // The run's ExecutionData is handed to the wrapper together with the
                            // collected values.
                            fieldWrapper.updateIssue(null, mutableIssue, fieldValuesHolder, executionData);
                        } else {
                            log.error("ERROR: " + errorCollection.getErrors().get(orderableField.getId()));
                        }
                    } catch (Exception e) {
                        // An exception in one field is logged and the loop moves on, so the issue
                        // is still built without that field.
                        log.error("Exception in fieldWrapper during sj execute, Scheduled Job id: {}. {}", scheduledJob.getId(), e);
                    }
                }
            }
        }
        // The status comes from the job's scheduled issue, not from the argument, so subtasks
        // built here get the main issue's initial status too; it may be null.
        mutableIssue.setStatus(scheduledJob.getScheduledIssue().getInitialStatus());
        return mutableIssue;
    }

    /**
     * Changes the issue in place and returns the same instance; description is interpolated before
     * summary, each with the issue and job as context.
     */
    private MutableIssue parseVariables(final MutableIssue mutableIssue, final ScheduledJob scheduledJob) {
        mutableIssue.setDescription(interpolationService.interpolateVariables(mutableIssue.getDescription(), mutableIssue, scheduledJob));
        mutableIssue.setSummary(interpolationService.interpolateVariables(mutableIssue.getSummary(), mutableIssue, scheduledJob));
        return mutableIssue;
    }

    @Override
    public ExecutionResult checkNextFireAction(final ScheduledJob scheduledJob, final ZonedDateTime executionTime, final ExecutionType executionType, final Trigger trigger) {
        // Loads the last created issue and evaluates with a count of 0, so the skip-after-manual
        // rule can apply.
        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        final MutableIssue recentIssue = issueManager.getIssueObject(scheduledIssue.getLastRealIssueId());
        return checkNextFireAction(scheduledJob, recentIssue, executionTime, executionType, trigger, 0);
    }

    @Override
    public ExecutionResult checkNextFireAction(final ScheduledJob scheduledJob, final Issue recentIssue, final ZonedDateTime executionTime, final ExecutionType executionType, final Trigger trigger, int currentSizeOfNextFires) {
        // Checks run in a fixed order and the first match wins: manual runs always create, then
        // skip-after-manual, then the day-off rules, then the priority rules; anything else stays
        // CREATE_ISSUE.
        ExecutionResult action = CREATE_ISSUE;
        if (executionType.equals(ExecutionType.MANUAL)) {
            return action;
        }
        Calendar calendar = scheduledJob.getCalendar();
        // When this is true, scheduled runs and, unless the project property allows them, workflow
        // runs are reported as CALENDAR_DAY_OFF.
        boolean isCalendarDayNow = calendarService.isCalendarDayNow(Optional.ofNullable(calendar), executionTime);
        boolean isWorkflowEnabledOnDayOff = jiraPropertyService.getProjectBooleanProperty(scheduledJob.getProjectId(), ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
        // Only a count below 1 is skipped: with count 0 a flagged trigger that skips after manual
        // runs yields SKIPPED, with 1 or more it falls through to the other checks.
        if (trigger.isRecentManualExecutionSj() && trigger.isSkipScheduledExecutionAfterManual() && currentSizeOfNextFires < 1) {
            action = SKIPPED;
        } else if (executionType.equals(ExecutionType.SCHEDULED) && isCalendarDayNow) {
            action = CALENDAR_DAY_OFF;
        } else if (executionType.equals(ExecutionType.WORKFLOW) && isCalendarDayNow && !isWorkflowEnabledOnDayOff) {
            action = CALENDAR_DAY_OFF;
        } else if (scheduledIssue.isIncreasePriority() && recentIssue != null && recentIssue.getPriority() != null) {
            final List<Priority> priorities = getPriorities();
            boolean maxPriority = false;
            // Finds the current priority by sequence in the getPriorities order, where the last
            // element is the top. With sequences 3, 2, 1 and a current sequence of 1, maxPriority
            // is true; with 2 it is false; if no sequence matches it stays false, giving
            // INCREASE_PRIORITY.
            for (Iterator<Priority> iterator = priorities.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getSequence().equals(recentIssue.getPriority().getSequence())) {
                    maxPriority = !iterator.hasNext();
                    break;
                }
            }

            // A resolved last issue leads to a new issue when createWhenResolution is set,
            // whatever its priority.
            if (scheduledIssue.getCreateWhenResolution() && recentIssue.getResolution() != null) {
                return action;
            } else if (maxPriority) {
                // At the top priority a new issue is created only when
                // createWhenPriorityHasMaxValue is set; otherwise the run does nothing.
                if (!scheduledIssue.getCreateWhenPriorityHasMaxValue()) {
                    action = NONE;
                }
                return action;
            } else {
                action = INCREASE_PRIORITY;
                return action;
            }
        }
        return action;
    }


    @Override
    public ScheduleState checkScheduledJobState(final ScheduledJob scheduledJob,
                                                final ScheduledIssueValidationResult scheduledIssueValidationResult,
                                                final Timestamp currentTime) {
        // Validity is checked before the disabled flag, so an invalid disabled job reports
        // INVALID.
        if (!scheduledIssueValidationResult.isValid()) {
            return ScheduleState.INVALID;
        }
        if (scheduledJob.getDisabled()) {
            return ScheduleState.INACTIVE;
        }
        Optional<Calendar> calendar = Optional.ofNullable(scheduledJob.getCalendar());
        // Each trigger's state is paired with its next fire time, or null when there is none, and
        // sorted by ExecutionState's own ordering; the first state wins. A job with no triggers
        // reports ACTIVE.
        return scheduledJob.getTriggers().stream()
                .map(trigger -> ExecutionState.builder()
                        .scheduleState(triggerService.getTriggerState(trigger, calendar, currentTime))
                        .timestamp(triggerService.getNextFireTimeForTrigger(trigger).orElse(null))
                        .build()
                ).sorted().findFirst().map(ExecutionState::getScheduleState).orElse(ScheduleState.ACTIVE);

    }

    /**
     * Returns the id of the element after the current priority in getPriorities order: for
     * sequences 3, 2, 1 and a current sequence of 2 it returns the id of sequence 1. For the last
     * element or an unknown sequence it returns empty.
     */
    private Optional<String> getNextPriorityId(final Priority priority) {
        for (Iterator<Priority> iterator = getPriorities().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getSequence().equals(priority.getSequence()) && iterator.hasNext()) {
                return Optional.of(iterator.next().getId());
            }
        }
        return Optional.empty();
    }

    private List<Priority> getPriorities() {
        // Copied so that sorting leaves the manager's collection untouched.
        final List<Priority> priorities = new ArrayList<>(constantsManager.getPriorities());
        // Sorted by sequence in descending order: sequences 1, 2, 3 become 3, 2, 1, so stepping
        // forward means a smaller sequence number.
        priorities.sort((o1, o2) -> -1 * o1.getSequence().compareTo(o2.getSequence()));
        return priorities;
    }
}
