/*
 * Serves aggregate plugin statistics at GET /statistics, only for users who pass the global
 * administer check. The handler takes every project known to Jira's ProjectManager and has
 * TheSchedulerBeanService turn the whole list into one statistics bean.
 */
package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.ProjectsStatisticsBean;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

@Scanned
@Path("/statistics")
public class StatisticsResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ProjectManager projectManager;
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    private final ScheduledIssueResourceValidators restValidators;

    public StatisticsResource(
    		@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport ProjectManager projectManager,
            TheSchedulerBeanService theSchedulerBeanHelper,
            ScheduledIssueResourceValidators restValidators){

        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.restValidators = restValidators;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.projectManager = projectManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectsAndTotalStatistics() {
    	ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
    	// The validator's result is ignored, so it can stop the request only by throwing; it runs
    	// before any project is loaded.
    	restValidators.validateAdministerGlobalPermission(user);

        // All projects are passed to the bean service; nothing here filters them by the caller's
        // project permissions.
        List<Project> projects = projectManager.getProjectObjects();
        ProjectsStatisticsBean bean = theSchedulerBeanHelper.getProjectsStatisticBean(projects);

        return Response.ok(bean).build();
    }
}
