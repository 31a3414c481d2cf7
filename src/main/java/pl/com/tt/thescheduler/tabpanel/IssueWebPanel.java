/*
 * Builds the Velocity context for an issue panel that shows which scheduled job created the issue.
 * The issue and project come from the web fragment's context params, and a project property can
 * hide the panel's content. Otherwise the issue's fire history entry leads to the scheduled job,
 * which supplies permission, state and next-fire-time values for the template. Which keys end up
 * in the map depends on how far that chain resolves, so the template has to cope with each key
 * being absent.
 */
package pl.com.tt.thescheduler.tabpanel;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.ScheduledIssueBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.TriggerFutureFireTime;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.FireHistoryService;
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.JiraPropertyService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;
import pl.com.tt.thescheduler.service.triggers.TriggerService;

@Component
public class IssueWebPanel extends AbstractJiraContextProvider {

    private static final Logger log = LoggerFactory.getLogger(IssueWebPanel.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final AccessManagerService accessManagerService;
    private final FireHistoryService fireHistoryService;
    private final IssueFieldParamService issueFieldParamService;
    private final JiraPropertyService jiraPropertyService;
    private final ScheduledJobService scheduledJobService;
    private final TheSchedulerBeanService theSchedulerBeanService;
    private final TheSchedulerManager theSchedulerManager;
    private final TriggerService triggerService;
    private final PermissionService permissionService;

    @Autowired
    public IssueWebPanel(@ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
                         final AccessManagerService accessManagerService,
                         final FireHistoryService fireHistoryService,
                         final IssueFieldParamService issueFieldParamService,
                         final JiraPropertyService jiraPropertyService,
                         final ScheduledJobService scheduledJobService,
                         final TheSchedulerBeanService theSchedulerBeanService,
                         final TheSchedulerManager theSchedulerManager,
                         final TriggerService triggerService,
                         final PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.accessManagerService = accessManagerService;
        this.fireHistoryService = fireHistoryService;
        this.issueFieldParamService = issueFieldParamService;
        this.jiraPropertyService = jiraPropertyService;
        this.scheduledJobService = scheduledJobService;
        this.theSchedulerBeanService = theSchedulerBeanService;
        this.theSchedulerManager = theSchedulerManager;
        this.triggerService = triggerService;
        this.permissionService = permissionService;
    }

    @Override
    public Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> velocityParams = JiraVelocityUtils.getDefaultVelocityParams(jiraAuthenticationContext);
        // Issue and project are read from the context params under the keys "issue" and "project"
        // and cast to the types this panel expects.
        MutableIssue issue = (MutableIssue) jiraHelper.getContextParams().get("issue");
        Project project = (Project) jiraHelper.getContextParams().get("project");

        // The hide check runs before any fire history lookup, so a hidden panel costs no further
        // service calls and its map holds only the default params plus showSIInfo set to false.
        boolean hideSIInfo = jiraPropertyService.getProjectBooleanProperty(project.getId(),
                JiraPropertyService.ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS);

        if(hideSIInfo)
        {
            velocityParams.put("showSIInfo", false);
            return velocityParams;
        }
        velocityParams.put("showSIInfo", true);

        // The fire history entry links this issue to the id of the scheduled job whose run
        // produced it.
        Optional<FireHistoryEntry> fireHistoryEntry = fireHistoryService.getFireHistoryEntryForIssue(issue.getId());
        if(fireHistoryEntry.isPresent())
        {
            ScheduledJob scheduledJob =
                    scheduledJobService.read(fireHistoryEntry.get().getScheduledJobId());
            // When the job cannot be read, no job details are added and hasPermissions is put as
            // true, so the template still gets that key.
            if(scheduledJob!=null)
            {
                velocityParams.put("scheduledJob", scheduledJob);
                velocityParams.put("hasPermissions",
                        hasPermissions(project, scheduledJob, jiraAuthenticationContext.getLoggedInUser()));

                ScheduledIssueBean scheduledIssueBean =  theSchedulerBeanService.getScheduledIssueBean(scheduledJob);
                velocityParams.put("scheduledIssueState",scheduledIssueBean.getState());

                // nextFireTime is only added when the trigger service reports a future fire time,
                // for example not for a job without an upcoming run.
                Optional<TriggerFutureFireTime> triggerFutureFireTime =
                        triggerService.getFutureFireTimeForScheduledJob(scheduledJob);
                if(triggerFutureFireTime.isPresent())
                {
                    velocityParams.put("nextFireTime",
                            theSchedulerBeanService.getFireTimePreviewBean(triggerFutureFireTime.get()));
                }
            }
            else
                velocityParams.put("hasPermissions", true);

            // The project is added whenever a fire history entry exists, whether or not its job
            // could be read.
            velocityParams.put("project", project);
        } else
        {
            // Without an entry the map holds only showSIInfo true plus the defaults, with no
            // scheduledJob, hasPermissions or project keys.
            log.warn("missing fire history entry for issue");
        }

        return velocityParams;
    }

    /**
     * Three gates are checked in order and the first failing one returns false: a logged-in user
     * must exist; unless the current user is a scheduler admin, the user needs plugin access to
     * the project (skipped when project is null); finally the user needs action permission on this
     * job. For example, a non-admin without plugin access is refused even if they hold action
     * permission.
     */
    private boolean hasPermissions(final Project project, ScheduledJob scheduledJob,
                                   final ApplicationUser loggedInUser) {

        if(loggedInUser==null)
            return false;

        if(project != null && !theSchedulerManager.isAdmin() &&
                !accessManagerService.hasPluginAccessPermission(loggedInUser.getKey(), project.getKey()))
            return false;

        if(!permissionService.hasActionsPermission(loggedInUser,scheduledJob))
            return false;

        return true;
    }
}
