/*
 * Handles scheduler triggers of the workflow type, where a trigger is described by an issue type
 * plus a source and a target status, each of which may be replaced by an "all statuses" flag. The
 * summary path resolves those ids through the issue type and status managers into localized names,
 * and picks one of four message keys from the two flags. Validation checks the project first, then
 * the issue type within it, then each specific status against the workflow for that project and
 * issue type, and returns at the first failure. These triggers get no time-based schedule: both
 * schedule queries return empty, and state depends only on manual-execution flags.
 */
package pl.com.tt.thescheduler.service.triggers;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.Schedule;

import java.sql.Timestamp;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.model.Calendar;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;
import pl.com.tt.thescheduler.service.JiraDataService;

@Component
public class WorkflowTriggerHandler implements TriggerHandler {
    private static final TriggerEntity.TriggerType TRIGGER_TYPE = TriggerEntity.TriggerType.WORKFLOW;

    private final I18nHelper i18nHelper;
    private final IssueTypeManager issueTypeManager;
    private final StatusManager statusManager;
    private final WorkflowManager workflowManager;
    private final JiraDataService jiraDataService;

    @Autowired
    public WorkflowTriggerHandler(final I18nHelper i18nHelper,
                                  @ComponentImport final IssueTypeManager issueTypeManager,
                                  @ComponentImport final StatusManager statusManager,
                                  @ComponentImport final WorkflowManager workflowManager,
                                  final JiraDataService jiraDataService) {
        this.i18nHelper = i18nHelper;
        this.issueTypeManager = issueTypeManager;
        this.statusManager = statusManager;
        this.workflowManager = workflowManager;
        this.jiraDataService = jiraDataService;
    }

    @Override
    public TriggerEntity.TriggerType getTriggerType() {
        return TRIGGER_TYPE;
    }

    @Override
    public String getTriggerExpression(final Trigger trigger) {
        // The expression is one fixed localized text; the trigger argument is not read, so every
        // workflow trigger shows the same expression.
        return i18nHelper.getText("pl.com.tt.thescheduler.variables.workflow-trigger.desc");
    }

    @Override
    public String getTriggerExpressionSummary(final Trigger trigger) {
        // A blank id skips the lookup entirely, and an id the manager cannot resolve also yields
        // null, so both cases fall back to the localized not-applicable text instead of failing.
        final String issueTypeId = trigger.getWorkflowTriggerIssueTypeId();
        final IssueType issueType = StringUtils.isNotBlank(issueTypeId)
                ? issueTypeManager.getIssueType(issueTypeId)
                : null;
        final String issueTypeName = issueType != null
                ? issueType.getNameTranslation()
                : i18nHelper.getText("pl.com.tt.thescheduler.variables.not-applicable");
        // The two flags select one of four message keys, and an id is only looked up when its flag
        // is off. For example, all source statuses with a specific target produces a summary built
        // from just the issue type name and the target status name, and any stored source id is
        // ignored.
        if (trigger.getExecuteOnAllSourceStatuses()) {
            if (trigger.getExecuteOnAllTargetStatuses()) {
                return getSummaryForAllSourceAndTargetStatuses(issueTypeName);
            } else {
                return getSummaryForAllSourceStatutses(issueTypeName, trigger.getTargetStatusId());
            }
        } else {
            if (trigger.getExecuteOnAllTargetStatuses()) {
                return getSummaryForAllTargetStatuses(issueTypeName, trigger.getSourceStatusId());
            } else {
                return getSummary(issueTypeName, trigger.getSourceStatusId(), trigger.getTargetStatusId());
            }
        }
    }

    @Override
    public TriggerValidationResult validateTrigger(final Trigger trigger, final Long projectId) {
        // Each check below returns this object as soon as it fails, so the result carries at most
        // one failing flag and one group of errors, and later checks are not run.
        final TriggerValidationResult triggerValidationResult = new TriggerValidationResult();

        final ServiceOutcome<Project> projectServiceOutcome = jiraDataService.getProject(projectId);
        if (!projectServiceOutcome.isValid()) {
            triggerValidationResult.setProjectValid(false);
            triggerValidationResult.getErrorCollection().addErrorCollection(projectServiceOutcome.getErrorCollection());
            return triggerValidationResult;
        }

        final String issueTypeId = trigger.getWorkflowTriggerIssueTypeId();
        // The issue type is checked in the context of the project resolved just above, which is
        // why the project check must come first.
        final ServiceOutcome<IssueType> issueTypeServiceOutcome =
                jiraDataService.getIssueType(issueTypeId, projectServiceOutcome.get());
        if (!issueTypeServiceOutcome.isValid()) {
            triggerValidationResult.setIssueTypeValid(false);
            triggerValidationResult.getErrorCollection().addErrorCollection(issueTypeServiceOutcome.getErrorCollection());
            return triggerValidationResult;
        }

        // The workflow comes from the raw project id and issue type id, and both status checks run
        // against it. A status check is skipped when its "all statuses" flag is set.
        final JiraWorkflow workflow = workflowManager.getWorkflow(projectId, issueTypeId);
        if (!trigger.getExecuteOnAllSourceStatuses()) {
            final String sourceStatusId = trigger.getSourceStatusId();
            final ServiceOutcome<Status> sourceStatusServiceOutcome =
                    jiraDataService.getSourceStatus(sourceStatusId, workflow);
            if (!sourceStatusServiceOutcome.isValid()) {
                triggerValidationResult.setSourceStatusValid(false);
                triggerValidationResult.getErrorCollection()
                        .addErrorCollection(sourceStatusServiceOutcome.getErrorCollection());
                return triggerValidationResult;
            }
        }
        if (!trigger.getExecuteOnAllTargetStatuses()) {
            final String targetStatusId = trigger.getTargetStatusId();
            final ServiceOutcome<Status> targetStatusServiceOutcome =
                    jiraDataService.getTargetStatus(targetStatusId, workflow);
            if (!targetStatusServiceOutcome.isValid()) {
                triggerValidationResult.setTargetStatusValid(false);
                triggerValidationResult.getErrorCollection()
                        .addErrorCollection(targetStatusServiceOutcome.getErrorCollection());
                return triggerValidationResult;
            }
        }
        // Reaching this point means every applicable check passed, and no validity flag was set to
        // false here.
        return triggerValidationResult;
    }


    @Override
    public Optional<Schedule> getTriggerSchedule(final Trigger trigger, final Timestamp currentTime) {
        // Workflow triggers produce no time-based schedule here, whatever the trigger or current
        // time.
        return Optional.empty();
    }

    @Override
    public Optional<Timestamp> calculateNextFireTimeForTrigger(final Trigger trigger,
                                                               final Timestamp currentTime) {
        // No next fire time is computed for this trigger type, so callers get an empty value for
        // every input.
        return Optional.empty();
    }

    @Override
    public ScheduleState getTriggerState(final Trigger trigger,
                                         final Optional<Calendar> calendarOptional,
                                         final Timestamp currentTime) {
        final ScheduleState triggerState;
        // SKIPPING needs both a recent manual execution and the skip-after-manual option; if
        // either is false the trigger is ACTIVE. The calendar and current time are not consulted.
        if (trigger.isRecentManualExecutionSj() && trigger.isSkipScheduledExecutionAfterManual()) {
            triggerState = ScheduleState.SKIPPING;
        } else {
            triggerState = ScheduleState.ACTIVE;
        }
        return triggerState;
    }

    /**
     * Source and target are resolved independently with the same blank-or-unknown fallback, so one
     * missing status still gives a full summary. The message arguments are passed in the order
     * issue type, source, target.
     */
    private String getSummary(String issueTypeName, String sourceStatusId, final String targetStatusId) {
        final Status sourceStatus = StringUtils.isNotBlank(sourceStatusId)
                ? statusManager.getStatus(sourceStatusId)
                : null;
        final String sourceStatusName = sourceStatus != null
                ? sourceStatus.getNameTranslation()
                : i18nHelper.getText("pl.com.tt.thescheduler.variables.not-applicable");

        final Status targetStatus = StringUtils.isNotBlank(targetStatusId)
                ? statusManager.getStatus(targetStatusId)
                : null;
        final String targetStatusName = targetStatus != null
                ? targetStatus.getNameTranslation()
                : i18nHelper.getText("pl.com.tt.thescheduler.variables.not-applicable");

        return i18nHelper.getText("pl.com.tt.thescheduler.variables.workflow-trigger.summary", issueTypeName,
                sourceStatusName, targetStatusName);
    }


    /**
     * Used when all source statuses apply, so only the target status is resolved and passed after
     * the issue type name.
     */
    private String getSummaryForAllSourceStatutses(final String issueTypeName, final String targetStatusId) {
        final Status targetStatus = StringUtils.isNotBlank(targetStatusId)
                ? statusManager.getStatus(targetStatusId)
                : null;
        final String targetStatusName = targetStatus != null
                ? targetStatus.getNameTranslation()
                : i18nHelper.getText("pl.com.tt.thescheduler.variables.not-applicable");

        return i18nHelper.getText("pl.com.tt.thescheduler.variables.workflow-trigger.all-source-statuses.summary",
                issueTypeName, targetStatusName);
    }

    /**
     * Used when all target statuses apply, so only the source status is resolved and passed after
     * the issue type name.
     */
    private String getSummaryForAllTargetStatuses(final String issueTypeName, final String sourceStatusId) {
        final Status sourceStatus = StringUtils.isNotBlank(sourceStatusId)
                ? statusManager.getStatus(sourceStatusId)
                : null;
        final String sourceStatusName = sourceStatus != null
                ? sourceStatus.getNameTranslation()
                : i18nHelper.getText("pl.com.tt.thescheduler.variables.not-applicable");

        return i18nHelper.getText("pl.com.tt.thescheduler.variables.workflow-trigger.all-target-statuses.summary",
                issueTypeName, sourceStatusName);
    }

    /**
     * With both flags set, no status is looked up and the issue type name is the only message
     * argument.
     */
    private String getSummaryForAllSourceAndTargetStatuses(final String issueTypeName) {
        return i18nHelper.getText("pl.com.tt.thescheduler.variables.workflow-trigger.all-source-target-statuses.summary",
                issueTypeName);
    }
}
