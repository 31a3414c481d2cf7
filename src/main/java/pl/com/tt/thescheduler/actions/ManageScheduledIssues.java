/*
 * Backs the scheduled-issue management view, whose default command always returns "success". Its
 * public methods supply the template with the license state and permission checks for the
 * logged-in user. It also renders the scheduled-issue table HTML through a Soy template and
 * provides a documentation link. The injected services are kept in fields and used only by these
 * getters, so every answer is computed at call time rather than stored.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.UrlService;

@Scanned
public class ManageScheduledIssues extends JiraWebActionSupport {

    private AccessManagerService accessManagerService;
    private TheSchedulerManager theSchedulerManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private SoyTemplateRenderer soyTemplateRenderer;
    private final UrlService urlService;

    @Autowired
    public ManageScheduledIssues(
            AccessManagerService accessManagerService,
            TheSchedulerManager theSchedulerManager,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
            UrlService urlService
    ) {
        this.accessManagerService = accessManagerService;
        this.theSchedulerManager = theSchedulerManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.urlService = urlService;
    }

    @Override
    public String doDefault() throws Exception {
        return "success";
    }

    public boolean hasValidLicense() {
        return theSchedulerManager.isLicenseValid();
    }

    public boolean manageAllScheduledJobs(){
        return true;
    }

    /**
     * True when the logged-in user may create issues in at least one project, judged by whether
     * the service returns any project at all.
     */
    public boolean hasCreatePermissionsInAnyProject() {
        Collection<Project> projects = accessManagerService.getProjectsWithCreateIssuePermission(getLoggedInUser());
        return !projects.isEmpty();
    }

    /**
     * Same non-empty check, but using the service's combined create-issue and SI permission
     * lookup.
     */
    public boolean hasSIPermissions() {
        Collection<Project> projects = accessManagerService.getProjectsWithCreateIssueAndSIPermission(getLoggedInUser());
        return !projects.isEmpty();
    }

    /**
     * Renders the scheduled-issue table template, passing the base URL under "contextPath" and an
     * empty list under "scheduledIssues". The same map serves as both template data and injected
     * data.
     */
    public String scheduledIssueTableWithHtml(){

        List<ScheduledIssueBean> scheduledIssueBeans = new ArrayList<>();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("contextPath", webResourceUrlProvider.getBaseUrl());
        dataMap.put("scheduledIssues", scheduledIssueBeans);

        StringBuilder renderedResult = new StringBuilder();

        try {
            soyTemplateRenderer.render(
                    renderedResult,
                    "pl.com.tt.jira.plugin.theschedulerpro:soy-resources",
                    "TheScheduler.Templates.ScheduledIssueTable.scheduledIssueTable",
                    dataMap, dataMap
            );
        }
        catch (SoyException e) {
            // On a rendering failure the exception is only printed, and whatever had been written
            // to the buffer, possibly nothing, is returned.
            e.printStackTrace();
        }

        return renderedResult.toString();
    }

    public String createScheduledIssueDocumentationLink() {
        return this.urlService.getCreateScheduledIssueDocumentationLink();
    }

}
