/*
 * Web action for the global calendars view: its default command always returns "success", and it
 * exposes the Java date-picker format from the application properties.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class GlobalCalendars extends JiraWebActionSupport {

    @Override
    public String doDefault() throws Exception {
        return "success";
    }

    public String getDatePickerFormat() {
        return ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
    }
}
