/*
 * JAX-RS resource under /global that reads and changes the scheduler's global settings as JSON:
 * global properties, restoring defaults, the global default share for scheduled jobs, the project
 * roles offered for sharing, the clone prefix and a Jira issue-linking flag. Most endpoints take
 * the logged-in user from the authentication context and run the global-administer check before
 * doing anything else, while the property, clone-prefix and Jira-config reads skip it. Request
 * bodies are validated before being converted or stored. Storage goes through JiraPropertyService
 * or ScheduledJobService, and response beans are built by TheSchedulerBeanService. The class keeps
 * no state beyond its injected collaborators.
 */
package pl.com.tt.thescheduler.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.ClonePrefixBean;
import pl.com.tt.thescheduler.beans.GlobalPropertiesBean;
import pl.com.tt.thescheduler.beans.JiraConfigBean;
import pl.com.tt.thescheduler.beans.ProjectRoleBean;
import pl.com.tt.thescheduler.beans.ScheduledIssueShareBean;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.rest.validators.PropertyResourceValidators;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.rest.validators.ScheduledJobValidators;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.JiraPropertyService.GlobalBooleanProperty;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

@Path("/global")
@Scanned
public class GlobalPropertyResource {

    /**
     * Three validator components are held. This one supplies only the admin-permission check,
     * while request-body checks come from the other two.
     */
    private final ScheduledIssueResourceValidators restValidators;
    private final JiraPropertyService jiraPropertyService;
    private final TheSchedulerBeanService theSchedulerBeanService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ProjectManager projectManager;
    private final PropertyResourceValidators propertyResourceValidators;
    private final ScheduledJobService scheduledJobService;
    private final ScheduledJobValidators scheduledJobValidators;
    private final ProjectRoleManager projectRoleManager;

    public GlobalPropertyResource(
        ScheduledIssueResourceValidators restValidators,
        JiraPropertyService jiraPropertyService,
        TheSchedulerBeanService schedulerBeanService,
        @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
        @ComponentImport ProjectManager projectManager,
        PropertyResourceValidators propertyResourceValidators,
        ScheduledJobService scheduledJobService,
        ScheduledJobValidators scheduledJobValidators,
        ProjectRoleManager projectRoleManager
    ) {
        this.restValidators = restValidators;
        this.jiraPropertyService = jiraPropertyService;
        this.theSchedulerBeanService = schedulerBeanService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.projectManager = projectManager;
        this.propertyResourceValidators = propertyResourceValidators;
        this.scheduledJobService = scheduledJobService;
        this.scheduledJobValidators = scheduledJobValidators;
        this.projectRoleManager = projectRoleManager;
    }

    @GET
    @Path("/properties")
    @Produces({APPLICATION_JSON})
    public Response getGlobalProperties() {

        // Runs without any permission check, so any caller that reaches this endpoint gets the
        // current global properties.
        GlobalPropertiesBean globalPropertiesBean = theSchedulerBeanService.getGlobalPropertiesBean();

        return Response.ok(globalPropertiesBean).build();
    }

    @POST
    @Path("/properties")
    @Consumes({APPLICATION_JSON})
    public Response setGlobalProperties(final GlobalPropertiesBean globalPropertiesBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The permission check comes before body validation and the write, so the store is reached
        // only after both checks have run. A 200 with an empty body is returned only if neither
        // check stops the request.
        restValidators.validateAdministerGlobalPermission(user);

        propertyResourceValidators.validateGlobalProperties(globalPropertiesBean);

        jiraPropertyService.setGlobalProperties(globalPropertiesBean);

        return Response.ok().build();
    }

    @GET
    @Path("/restore")
    @Produces({APPLICATION_JSON})
    public Response affectedProjects() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        // Each project is tested by id, and only the keys of matching projects are kept, in the
        // order the project manager returns them. With no matching projects the response is an
        // empty JSON list, not an error. This only reports which projects would be affected and
        // changes nothing.
        List<String> projects = projectManager.getProjects()
                .stream()
                .filter(p -> jiraPropertyService.isProjectAffectedByRestoreGlobalSettings(p.getId()))
                .map(Project::getKey)
                .collect(Collectors.toList());

        return Response.ok(projects).build();
    }

    @POST
    @Path("/restore")
    @Produces({APPLICATION_JSON})
    public Response setDefaultValues() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        // The restore must run before the re-read below, so the response carries the properties as
        // they stand after defaults are applied rather than the old values.
        jiraPropertyService.restoreDefaultSettings();

        GlobalPropertiesBean globalPropertiesBean = theSchedulerBeanService.getGlobalPropertiesBean();

        return Response.ok(globalPropertiesBean).build();
    }

    @GET
    @Path("/share")
    @Produces({APPLICATION_JSON})
    @Consumes({APPLICATION_JSON})
    public Response getGlobalSJShareSettings() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        // A default-constructed bean is the fallback. When no global default share is stored, the
        // client gets this empty bean with 200 instead of a missing-resource response.
        ScheduledIssueShareBean bean = new ScheduledIssueShareBean();
        Optional<ScheduledJobShare> defaultShare = scheduledJobService.getGlobalDefaultSJShare();
        if (defaultShare.isPresent()) {
            bean = theSchedulerBeanService.getSharedSIBean(defaultShare.get());
        }

        return Response.ok(bean).build();
    }

    @GET
    @Path("/share/roles")
    @Produces({APPLICATION_JSON})
    public Response getProjectRoles() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);
        // Every project role is mapped one-to-one to a bean. The list order follows the
        // collection's iteration order, and if there are no roles the result is an empty list.
        Collection<ProjectRole> projectRole = projectRoleManager.getProjectRoles();
        List<ProjectRoleBean> projectRolesBeans = projectRole.stream()
                .map(theSchedulerBeanService::getProjectRoleBean)
                .collect(Collectors.toList());
        return Response.ok(projectRolesBeans).build();
    }

    @PUT
    @Path("/share")
    @Produces({APPLICATION_JSON})
    @Consumes({APPLICATION_JSON})
    public Response editGlobalDefaultSJShareSettings(final ScheduledIssueShareBean sharedSIBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        // Validation runs on the incoming bean before it is converted to the model object. The
        // response echoes the request bean rather than re-reading what was stored.
        scheduledJobValidators.validateScheduledJobShareBean(sharedSIBean);
        ScheduledJobShare sharedSI = theSchedulerBeanService.getSharedSI(sharedSIBean);

        scheduledJobService.updateGlobalDefaultSJShare(sharedSI);
        return Response.ok(sharedSIBean).build();
    }

    @POST
    @Path("/properties/share")
    @Produces({APPLICATION_JSON})
    @Consumes({APPLICATION_JSON})
    public Response setSJShareSettingsEditable(final GlobalPropertiesBean bean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateAdministerGlobalPermission(user);

        // This uses a different validator method than the full properties POST. Of the whole bean,
        // only the share-settings-editable flag is read and stored, and the bean is echoed back
        // unchanged.
        propertyResourceValidators.validateGlobalPropertiesBean(bean);

        boolean shareSettingsEditable = bean.isShareSettingsEditable();
        jiraPropertyService.setGlobalBooleanProperty(GlobalBooleanProperty.ENABLE_SJ_SHARE_SETTINGS_EDITABLE, shareSettingsEditable);
        return Response.ok(bean).build();
    }

    @GET
    @Path("/clone-prefix")
    @Produces({APPLICATION_JSON})
    public Response getClonePrefix() {
        // No permission check applies here. The service's clone prefix is wrapped in a bean so it
        // serialises as a JSON object rather than a bare string.
        ClonePrefixBean clonePrefixBean = new ClonePrefixBean(scheduledJobService.getClonePrefix());

        return Response.ok(clonePrefixBean).build();
    }

    @GET
    @Path("/jira-config")
    @Produces({APPLICATION_JSON})
    public Response getJiraConfig() {
        // No permission check applies here either. It reports only whether issue linking is
        // enabled in Jira, wrapped in a bean for the JSON response.
        JiraConfigBean jiraConfig = new JiraConfigBean(jiraPropertyService.isIssueLinkingEnabledInJira());

        return Response.ok(jiraConfig).build();
    }

}
