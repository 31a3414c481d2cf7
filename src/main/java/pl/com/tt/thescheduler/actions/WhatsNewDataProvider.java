/*
 * Supplies a web resource with a JSON object of links taken from UrlService, one entry per key
 * from WhatsNewDataProviderConstants. get returns a Jsonable that defers the work: only when it is
 * written does it build the map and serialise it with Gson into the given writer. The map is
 * rebuilt on every write, so each write queries UrlService anew rather than reusing earlier
 * values.
 */
package pl.com.tt.thescheduler.actions;

import static pl.com.tt.thescheduler.actions.constants.WhatsNewDataProviderConstants.*;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.service.UrlService;

@Component
public class WhatsNewDataProvider implements WebResourceDataProvider {

    /**
     * Source of every link value in the JSON, injected by Spring.
     */
    private final UrlService urlService;

    @Autowired
    public WhatsNewDataProvider(UrlService urlService) {
        this.urlService = urlService;
    }

    @Override
    public Jsonable get() {
        return new Jsonable() {
            @Override
            public void write(Writer writer) throws IOException {
                // Gson with default settings, created for each write.
                Gson gson = new Gson();
                // Writes the map as one JSON object whose property names are the constant strings,
                // e.g. {"migrationSurveyLink": ..., "jqlFunctionsDocumentationLink": ...}.
                gson.toJson(getLinksMap(), Map.class, new PrintWriter(writer));
            }
        };
    }

    private Map<String, Object> getLinksMap() {
        // HashMap keeps no order, so the JSON keys come out in arbitrary order and readers must
        // look entries up by name. The thirteen keys are distinct, so no put overwrites another.
        Map<String, Object> map = new HashMap<>();
        map.put(BULK_CLONING_DOCUMENTATION_LINK, urlService.getBulkCloningDocumentationLink());
        map.put(MIGRATION_SURVEY_LINK, urlService.getMigrationSurveyLink());
        map.put(FAILED_EXECUTIONS_HISTORY_DOCUMENTATION_LINK, urlService.getFailedExecutionsHistoryDocumentationLink());
        map.put(WORKFLOW_TRIGGER_DOCUMENTATION_LINK, urlService.getWorkflowTriggerDocumentationLink());
        map.put(ADD_SI_TO_ACTIVE_SPRINT_DOCUMENTATION_LINK, urlService.getAddSIToActiveSprintDocumentationLink());
        map.put(EXPORT_UPCOMING_EXECUTIONS_DOCUMENTATION_LINK, urlService.getExportUpcomingExecutionsDocumentationLink());
        map.put(EXECUTION_HISTORY_DETAILS_DOCUMENTATION_LINK, urlService.getExecutionHistoryDetailsDocumentationLink());
        map.put(JQL_FUNCTIONS_DOCUMENTATION_LINK, urlService.getJqlFunctionsDocumentationLink());
        map.put(GLOBAL_SETTINGS_DOCUMENTATION_LINK, urlService.getGlobalSettingsDocumentationLink());
        map.put(DEFAULT_SHARE_SETTINGS_LINK, urlService.getDefaultShareSettingsLink());
        map.put(MANAGE_COLUMNS_IN_SI_TABLE_LINK, urlService.getManageColumnsInSiTableLink());
        map.put(SET_STATUS_ON_ISSUE_CREATION_LINK, urlService.getSetStatusOnIssueCreationLink());
        map.put(MANUAL_EXECUTION_FEATURES_LINK, urlService.getManualExecutionFeaturesLink());
        return map;
    }
}
