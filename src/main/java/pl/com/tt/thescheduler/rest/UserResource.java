package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.PermissionsBean;
import pl.com.tt.thescheduler.beans.TimezoneWebComponentBean;
import pl.com.tt.thescheduler.beans.UserBean;
import pl.com.tt.thescheduler.beans.UserPropertiesBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.JiraPropertyService.UserColumnsProperty;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

/**
 * REST Resource for user-related logic
 */
@Scanned
@Path("/users")
public class UserResource {

    /**
     * theSchedulerBeanHelper converts domain objects into the REST beans. restValidators throw on
     * failed checks, so each endpoint simply continues when the request is allowed.
     */
    private final AccessManagerService accessManagerService;
    private final TheSchedulerManager theSchedulerManager;
    private final TheSchedulerBeanService theSchedulerBeanHelper;
    private final ScheduledIssueResourceValidators restValidators;
    private final JiraPropertyService jiraPropertyService;
    private final TimeZoneManager timeZoneManager;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionService permissionService;

    public UserResource(AccessManagerService accessManagerService, TheSchedulerManager theSchedulerManager,
                        TheSchedulerBeanService theSchedulerBeanHelper, ScheduledIssueResourceValidators restValidators,
                        JiraPropertyService jiraPropertyService, TimeZoneManager timeZoneManager,
                        @ComponentImport ProjectManager projectManager,
                        @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                        PermissionService permissionService) {
        this.accessManagerService = accessManagerService;
        this.theSchedulerManager = theSchedulerManager;
        this.theSchedulerBeanHelper = theSchedulerBeanHelper;
        this.restValidators = restValidators;
        this.jiraPropertyService = jiraPropertyService;
        this.timeZoneManager = timeZoneManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
    }

    /**
     * Endpoint used to get all users that have the create issue and SI permissions in given project
     *
     * @param projectId Id of project
     * @return List of {@link UserBean} representing all those users
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsersWithCreatePermissionsForProject(@QueryParam("projectId") Long projectId) {
        // The validator checks both the project id and the caller's plugin access before the
        // project is loaded, so getProjectObj is only reached for a project id that has passed
        // validation.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
        Project project = projectManager.getProjectObj(projectId);
        List<UserBean> userBeans = accessManagerService.getUsersWithCreateIssueAndSIPermission(project).stream()
                .map(theSchedulerBeanHelper::getUserBean)
                .collect(Collectors.toList());
        return Response.ok(userBeans).build();
    }

    /**
     * Endpoint used to obtain permissions of logged in user
     *
     * @param projectId Id of project for which permissions shall be obtained
     * @param issueIds  Ids of scheduled issues for which user's permissions need to be obtained
     * @return {@link PermissionsBean} with user's permissions
     */
    @GET
    @Path("/permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentUserPermissions(@QueryParam("projectId") Long projectId,
                                              @QueryParam("issueId") List<Integer> issueIds) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        PermissionsBean bean = new PermissionsBean();
        // Global admin status is always reported. The project-admin flag is only set when a
        // projectId is given, and it stays at the bean default otherwise.
        boolean isAdmin = theSchedulerManager.isAdmin();
        bean.setAdmin(isAdmin);
        if (projectId != null) {
            restValidators.validateProjectIdAndPluginAccessPermission(user, projectId);
            Project project = projectManager.getProjectObj(projectId);
            // A global admin counts as a project admin without a separate project check.
            boolean isProjectAdmin = isAdmin || permissionService.isProjectAdmin(user, project);
            bean.setProjectAdmin(isProjectAdmin);
        }
        if (issueIds != null && !issueIds.isEmpty()) {
            // Each listed job must exist, otherwise validateScheduledJobExist fails the whole
            // request. Evaluation stops at the first job the user has no rights to. Owner is true
            // only when the user is an admin, a project admin or the creator for every listed job.
            final Optional<ScheduledJob> firstIssueWithoutPermission =
                    issueIds.stream()
                            .map(restValidators::validateScheduledJobExist)
                            .filter(scheduledJob -> !permissionService.isAdminOrProjectAdministerOrCreator(user, scheduledJob))
                            .findFirst();
            // When no issue ids are given, the owner flag is left at the bean default.
            bean.setOwner(!firstIssueWithoutPermission.isPresent());
        }
        return Response.ok(bean).build();
    }

    /**
     * Endpoint for obtaining user's properties related to columns in issue list
     *
     * @param projectId Id of the project used for permission validation
     * @return JiraProperty representing columns that have been picked by User
     */
    @GET
    @Path("/properties/columns")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserColumnsProperties(@QueryParam("projectId") Long projectId) {
        // With no projectId, only global administrators may read this property.
        validateIfIsAdminOrHasPluginAccessPermission(projectId);

        String userColumnsProperty = jiraPropertyService.getUserColumnsProperty(UserColumnsProperty.USER_COLUMNS_PROPERTY);
        return Response.ok(userColumnsProperty).build();
    }

    /**
     * Endpoint used to set columns available for list of issues. The projectId param only decides which permission
     * check is performed.
     *
     * @param projectId          Id of Project used for permission validation
     * @param userPropertiesBean List of columns as strings
     * @return The stored columns property as a string
     */
    @POST
    @Path("/properties/columns")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setUserColumnsProperties(@QueryParam("projectId") Long projectId,
                                             UserPropertiesBean userPropertiesBean) {
        // projectId only selects which permission check runs. The columns are stored as a single
        // user property that does not depend on the project.
        validateIfIsAdminOrHasPluginAccessPermission(projectId);

        jiraPropertyService.setUserColumnsProperty(userPropertiesBean.getColumns(), UserColumnsProperty.USER_COLUMNS_PROPERTY);

        // The stored value is read back after writing, so the response reflects whatever the
        // property service actually kept.
        String userColumnsProperty = jiraPropertyService.getUserColumnsProperty(UserColumnsProperty.USER_COLUMNS_PROPERTY);
        return Response.ok(userColumnsProperty).build();
    }

    /**
     * Validates global administer permission when no project is given, otherwise project and plugin access permission
     *
     * @param projectId Id of the project for which validation is performed
     */
    private void validateIfIsAdminOrHasPluginAccessPermission(Long projectId) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        // A null projectId means the request comes from a global context and needs global
        // administer permission. Any other value needs project and plugin access permission.
        if (projectId == null) {
            restValidators.validateAdministerGlobalPermission(currentUser);
        } else {
            restValidators.validateProjectIdAndPluginAccessPermission(currentUser, projectId);
        }
    }

    /**
     * Endpoint used to obtain currently logged in user's timezone
     *
     * @return a string with user's timezone
     */
    @GET
    @Path("/user-timezone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoggedInUserTimeZone() {
        // The time zone is the logged-in user's own setting, formatted for display by the bean
        // helper. No permission check is made.
        String userTimeZone = theSchedulerBeanHelper.getFormattedTimeZone(timeZoneManager.getLoggedInUserTimeZone());
        TimezoneWebComponentBean userTimeZoneBean = new TimezoneWebComponentBean(userTimeZone);
        return Response.ok(userTimeZoneBean).build();
    }
}
