/*
 * Validates requests about sharing scheduled jobs, using the shared ResourceValidators setup for
 * its dependencies. Its only check throws a 400 error response as soon as the share settings are
 * missing.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.ScheduledIssueShareBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.JiraDataService;

@Component
public class ScheduledJobValidators extends ResourceValidators {
    @Autowired
    public ScheduledJobValidators(PermissionManager permissionManager,
                                  GlobalPermissionManager globalPermissionManager,
                                  AccessManagerService accessManagerService,
                                  JiraDataService jiraDataService,
                                  TheSchedulerManager theSchedulerManager) {
        super(permissionManager, globalPermissionManager, accessManagerService, jiraDataService, theSchedulerManager);
    }

    /**
     * Only checks that share settings were sent; a null bean throws 400 with a general message,
     * and any non-null bean passes without looking at its contents.
     */
    public void validateScheduledJobShareBean(ScheduledIssueShareBean jobShare) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        if (jobShare == null) {
            errorCollection.addErrorMessage("Missing Scheduled job share settings");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }
}
