/*
 * Checks a global properties bean submitted over REST before it is saved. validateGlobalProperties
 * requires a non-null bean and checks all six of its properties in a fixed order. The three
 * integer amounts must be present and within range, and the three boolean property beans must be
 * present. The first failure throws BadRequestJiraErrorResponseException with a fixed English
 * message, so the client learns only that some property failed, not which one.
 */
package pl.com.tt.thescheduler.rest.validators;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.GlobalBooleanPropertyBean;
import pl.com.tt.thescheduler.beans.GlobalPropertiesBean;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.service.JiraPropertyService;

@Component
public class PropertyResourceValidators {

    public void validateGlobalProperties(GlobalPropertiesBean bean) {
        if (bean == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Missing global properties!");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }

        // Amounts are checked before the boolean beans. When several fields are wrong, only the
        // first in this order is reported.
        validateGlobalIntegerProperty(bean.getMaxAmountFutureFireTimes());
        validateGlobalIntegerProperty(bean.getMaxAmountCreatedIssues());
        validateGlobalIntegerProperty(bean.getMaxAmountFailedIssues());
        validateGlobalBooleanPropertyBean(bean.getEnabledWorkflow());
        validateGlobalBooleanPropertyBean(bean.getHideInaccessibleSI());
        validateGlobalBooleanPropertyBean(bean.getHideScheduledJobInformation());
    }

    private void validateGlobalIntegerProperty(Integer number) {
        // The accepted range includes both ends, 0 and the maximum defined by JiraPropertyService.
        // For example, -1 or max+1 is rejected, while 0 is accepted.
        if (number == null || number < 0 ||
                number > JiraPropertyService.GlobalIntegerProperty.getMaxAmountValue()) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Missing or incorrect value of amount property!");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }

    private void validateGlobalBooleanPropertyBean(GlobalBooleanPropertyBean bean) {
        if (bean == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Missing boolean property!");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Checks only that the bean is present. Unlike validateGlobalProperties, it does not inspect
     * the bean's fields.
     */
    public void validateGlobalPropertiesBean(GlobalPropertiesBean bean) {
        if (bean == null) {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage("Missing global properties bean");
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }
}
