/*
 * Web action behind a page for one scheduled job, chosen by the scheduledJobId request parameter.
 * doDefault only confirms that the job exists. The page then calls the getters, and each of them
 * reads the job again through ScheduledJobService, so the id setter must run before any of them.
 * Field resources for the current user are included at construction.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

@Scanned
public class ManageScheduledJob extends JiraWebActionSupport {

    /**
     * Bound from the request; every lookup in this action uses it.
     */
    private Integer scheduledJobId;
    private ProjectManager projectManager;
    private ScheduledIssueService scheduledIssueService;
    private ScheduledJobService scheduledJobService;

    @Autowired
    public ManageScheduledJob(@ComponentImport FieldsResourceIncluder fieldsResourceIncluder,
                              @ComponentImport ProjectManager projectManager,
                              ScheduledIssueService scheduledIssueService,
                              ScheduledJobService scheduledJobService) {
        this.scheduledJobService = scheduledJobService;
        this.scheduledIssueService = scheduledIssueService;
        this.projectManager = projectManager;
        // Done at construction, so the resources are in place whatever result the action later
        // returns.
        fieldsResourceIncluder.includeFieldResourcesForCurrentUser();
    }

    public String doDefault() throws Exception
    {
        ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
        // A missing job gives the "error" result with a localized message instead of rendering the
        // page.
        if(scheduledJob == null) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-exist"));
            return "error";
        }
        return "success";
    }

    public boolean manageAllScheduledJobs()
    {
        return true;
    }

    public Integer getScheduledJobId()
    {
        return scheduledJobId;
    }

    public void setScheduledJobId(Integer scheduledJobId)
    {
        this.scheduledJobId = scheduledJobId;
    }

    public Boolean getIsSubtask() {
        // Reads the job again rather than caching it; true only when its scheduled issue is a
        // ScheduledSubtask.
        ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
        return scheduledJob.getScheduledIssue() instanceof ScheduledSubtask;
    }

    public Boolean getIsSubtasksAvaliable() {
        // Resolves the project from the job's stored project id and asks the issue service whether
        // sub-tasks can be used in that project.
        Project project = projectManager.getProjectObj(scheduledJobService.read(scheduledJobId).getProjectId());
        return scheduledIssueService.isSubtasksAvaliable(project);
    }
}
