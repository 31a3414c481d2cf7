/*
 * Holds link and documentation URLs that Spring reads from configuration properties when the bean
 * is built, and hands them out through getters. The values are set once in the constructor into
 * final fields and are never changed or checked afterwards.
 */
package pl.com.tt.thescheduler.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UrlService {
    /**
     * Filled from the thescheduler.internal-link.time-tracking-help property; the access manager
     * and manage-scheduled-issues links below also come from the internal-link group.
     */
    private final String timeTrackingHelpLink;
    /**
     * This field and the ones below up to bulkCloningDocumentationLink come from properties under
     * thescheduler.documentation, except where noted.
     */
    private final String globalSettingsDocumentationLink;
    private final String jqlFunctionsDocumentationLink;
    private final String executionHistoryDetailsDocumentationLink;
    private final String exportUpcomingExecutionsDocumentationLink;
    private final String addSIToActiveSprintDocumentationLink;
    private final String workflowTriggerDocumentationLink;
    private final String failedExecutionsHistoryDocumentationLink;
    private final String bulkCloningDocumentationLink;
    /**
     * Comes from thescheduler.survey.migration.link, the only property in the survey group.
     */
    private final String migrationSurveyLink;
    private final String defaultShareSettingsLink;
    private final String manageColumnsInSiTableLink;
    private final String setStatusOnIssueCreationLink;
    private final String manualExecutionFeaturesLink;
    private final String summaryVariablesDocumentationLink;
    /**
     * Comes from thescheduler.quartz.cron-expression.tutorial rather than the documentation group.
     */
    private final String quartzCronEditorTutorialLink;
    private final String accessManagerLink;
    private final String manageScheduledIssuesLink;
    private final String createScheduledIssueDocumentationLink;

    @Autowired
    public UrlService(@Value("${thescheduler.internal-link.time-tracking-help}") String timeTrackingHelpLink,
                      @Value("${thescheduler.documentation.global.settings.link}") String globalSettingsDocumentationLink,
                      @Value("${thescheduler.documentation.jql.functions.link}") String jqlFunctionsDocumentationLink,
                      @Value("${thescheduler.documentation.execution.history.details.link}") String executionHistoryDetailsDocumentationLink,
                      @Value("${thescheduler.documentation.export.upcoming.executions.link}") String exportUpcomingExecutionsDocumentationLink,
                      @Value("${thescheduler.documentation.add.issue.to.active.sprint.link}") String addSIToActiveSprintDocumentationLink,
                      @Value("${thescheduler.documentation.workflow.trigger.link}") String workflowTriggerDocumentationLink,
                      @Value("${thescheduler.documentation.failed.executions.history.link}") String failedExecutionsHistoryDocumentationLink,
                      @Value("${thescheduler.documentation.bulk.cloning.link}") String bulkCloningDocumentationLink,
                      @Value("${thescheduler.survey.migration.link}") String migrationSurveyLink,
                      @Value("${thescheduler.documentation.default.share.settings.link}") String defaultShareSettingsLink,
                      @Value("${thescheduler.documentation.manage.columns.in.si.table.link}") String manageColumnsInSiTableLink,
                      @Value("${thescheduler.documentation.set.status.on.issue.creation.link}") String setStatusOnIssueCreationLink,
                      @Value("${thescheduler.documentation.manual.execution.features.link}") String manualExecutionFeaturesLink,
                      @Value("${thescheduler.documentation.summary.variables.link}") String summaryVariablesDocumentationLink,
                      @Value("${thescheduler.quartz.cron-expression.tutorial}") String quartzCronEditorTutorialLink,
                      @Value("${thescheduler.internal-link.access-manager}") String accessManagerLink,
                      @Value("${thescheduler.internal-link.manage-scheduled-issues}") String manageScheduledIssuesLink,
                      @Value("${thescheduler.documentation.create.scheduled.issue.link}") String createScheduledIssueDocumentationLink) {
        this.timeTrackingHelpLink = timeTrackingHelpLink;
        this.globalSettingsDocumentationLink = globalSettingsDocumentationLink;
        this.jqlFunctionsDocumentationLink = jqlFunctionsDocumentationLink;
        this.executionHistoryDetailsDocumentationLink = executionHistoryDetailsDocumentationLink;
        this.exportUpcomingExecutionsDocumentationLink = exportUpcomingExecutionsDocumentationLink;
        this.addSIToActiveSprintDocumentationLink = addSIToActiveSprintDocumentationLink;
        this.workflowTriggerDocumentationLink = workflowTriggerDocumentationLink;
        this.failedExecutionsHistoryDocumentationLink = failedExecutionsHistoryDocumentationLink;
        this.bulkCloningDocumentationLink = bulkCloningDocumentationLink;
        this.migrationSurveyLink = migrationSurveyLink;
        this.defaultShareSettingsLink = defaultShareSettingsLink;
        this.manageColumnsInSiTableLink = manageColumnsInSiTableLink;
        this.setStatusOnIssueCreationLink = setStatusOnIssueCreationLink;
        this.manualExecutionFeaturesLink = manualExecutionFeaturesLink;
        this.summaryVariablesDocumentationLink = summaryVariablesDocumentationLink;
        this.quartzCronEditorTutorialLink = quartzCronEditorTutorialLink;
        // The assignments run in a different order from the parameters from here on; this is
        // harmless because each value is assigned by name.
        this.manageScheduledIssuesLink = manageScheduledIssuesLink;
        this.accessManagerLink = accessManagerLink;
        this.createScheduledIssueDocumentationLink = createScheduledIssueDocumentationLink;
    }

    /**
     * Like every getter here, this returns the configured string unchanged, with no defaulting or
     * trimming.
     */
    public String getTimeTrackingHelpLink() {
        return timeTrackingHelpLink;
    }

    public String getGlobalSettingsDocumentationLink() {
        return globalSettingsDocumentationLink;
    }

    public String getJqlFunctionsDocumentationLink() {
        return jqlFunctionsDocumentationLink;
    }

    public String getExecutionHistoryDetailsDocumentationLink() {
        return executionHistoryDetailsDocumentationLink;
    }

    public String getExportUpcomingExecutionsDocumentationLink() {
        return exportUpcomingExecutionsDocumentationLink;
    }

    /**
     * Returns the value of thescheduler.documentation.add.issue.to.active.sprint.link.
     */
    public String getAddSIToActiveSprintDocumentationLink() {
        return addSIToActiveSprintDocumentationLink;
    }

    public String getWorkflowTriggerDocumentationLink() {
        return workflowTriggerDocumentationLink;
    }

    public String getFailedExecutionsHistoryDocumentationLink() {
        return failedExecutionsHistoryDocumentationLink;
    }

    public String getBulkCloningDocumentationLink() {
        return bulkCloningDocumentationLink;
    }

    /**
     * Returns the value of thescheduler.survey.migration.link.
     */
    public String getMigrationSurveyLink() {
        return migrationSurveyLink;
    }

    public String getDefaultShareSettingsLink() {
        return defaultShareSettingsLink;
    }

    /**
     * Returns the value of thescheduler.documentation.manage.columns.in.si.table.link.
     */
    public String getManageColumnsInSiTableLink() {
        return manageColumnsInSiTableLink;
    }

    public String getSetStatusOnIssueCreationLink() {
        return setStatusOnIssueCreationLink;
    }

    public String getManualExecutionFeaturesLink() {
        return manualExecutionFeaturesLink;
    }

    public String getSummaryVariablesDocumentationLink() {
        return summaryVariablesDocumentationLink;
    }

    /**
     * Returns the value of thescheduler.quartz.cron-expression.tutorial.
     */
    public String getQuartzCronEditorTutorialLink() {
        return quartzCronEditorTutorialLink;
    }

    /**
     * Returns the value of thescheduler.internal-link.access-manager.
     */
    public String getAccessManagerLink() {
        return accessManagerLink;
    }

    /**
     * Returns the value of thescheduler.internal-link.manage-scheduled-issues.
     */
    public String getManageScheduledIssuesLink() {
        return manageScheduledIssuesLink;
    }

    public String getCreateScheduledIssueDocumentationLink() {
        return createScheduledIssueDocumentationLink;
    }
}
