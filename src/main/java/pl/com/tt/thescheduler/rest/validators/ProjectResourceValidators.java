/*
 * Gates the editing of share settings on a global boolean property read through
 * JiraPropertyService. It reuses the shared dependencies of ResourceValidators and adds only this
 * one check. The check collects no errors. When editing is disabled, it throws a 400
 * BadRequestJiraErrorResponseException immediately.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.service.AccessManagerService;
import pl.com.tt.thescheduler.service.JiraDataService;
import pl.com.tt.thescheduler.service.JiraPropertyService;

@Component
public class ProjectResourceValidators extends ResourceValidators {
    private JiraPropertyService jiraPropertyService;

    @Autowired
    public ProjectResourceValidators(PermissionManager permissionManager,
                                     GlobalPermissionManager globalPermissionManager,
                                     AccessManagerService accessManagerService, JiraDataService jiraDataService,
                                     TheSchedulerManager theSchedulerManager,  JiraPropertyService jiraPropertyService) {
        super(permissionManager, globalPermissionManager, accessManagerService, jiraDataService,
                theSchedulerManager);
        this.jiraPropertyService = jiraPropertyService;
    }

    /**
     * Returns normally when the share-settings property is enabled. Otherwise it throws a 400
     * response.
     */
    public void validateShareSettingsEditable() {
        boolean shareEditable = jiraPropertyService.getGlobalBooleanPropertyValue(JiraPropertyService.GlobalBooleanProperty.ENABLE_SJ_SHARE_SETTINGS_EDITABLE);
        if(!shareEditable) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            // This message is a fixed English string rather than localized text, and it goes out
            // as a general message, not as a field error.
            errorCollection.addErrorMessage("Editing share settings restricted by Administrator");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }
}
