/*
 * Holds the property names under which WhatsNewDataProvider publishes each link in its JSON
 * object. Each value is the exact key written into the JSON, so changing a value changes what
 * readers of that object must ask for, while renaming the Java constant does not. All thirteen
 * values are distinct, which keeps the provider's map entries from overwriting each other.
 */
package pl.com.tt.thescheduler.actions.constants;

public final class WhatsNewDataProviderConstants {

    public static final String BULK_CLONING_DOCUMENTATION_LINK = "bulkCloningDocumentationLink";
    public static final String MIGRATION_SURVEY_LINK = "migrationSurveyLink";
    public static final String FAILED_EXECUTIONS_HISTORY_DOCUMENTATION_LINK = "failedExecutionsHistoryDocumentationLink";
    public static final String WORKFLOW_TRIGGER_DOCUMENTATION_LINK = "workflowTriggerDocumentationLink";
    public static final String ADD_SI_TO_ACTIVE_SPRINT_DOCUMENTATION_LINK = "addSIToActiveSprintDocumentationLink";
    public static final String EXPORT_UPCOMING_EXECUTIONS_DOCUMENTATION_LINK = "exportUpcomingExecutionsDocumentationLink";
    public static final String EXECUTION_HISTORY_DETAILS_DOCUMENTATION_LINK = "executionHistoryDetailsDocumentationLink";
    public static final String JQL_FUNCTIONS_DOCUMENTATION_LINK = "jqlFunctionsDocumentationLink";
    public static final String GLOBAL_SETTINGS_DOCUMENTATION_LINK = "globalSettingsDocumentationLink";
    public static final String DEFAULT_SHARE_SETTINGS_LINK = "defaultShareSettingsLink";
    public static final String MANAGE_COLUMNS_IN_SI_TABLE_LINK = "manageColumnsInSiTableLink";
    public static final String SET_STATUS_ON_ISSUE_CREATION_LINK = "setStatusOnIssueCreationLink";

    public static final String MANUAL_EXECUTION_FEATURES_LINK = "manualExecutionFeaturesLink";

    /**
     * Private so this holder of constants cannot be instantiated.
     */
    private WhatsNewDataProviderConstants() {
    }
}
