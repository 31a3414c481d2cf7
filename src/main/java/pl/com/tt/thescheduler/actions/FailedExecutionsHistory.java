/*
 * Web action whose default command always returns "success", with no other logic.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;

public class FailedExecutionsHistory extends JiraWebActionSupport {

    @Override
    public String doDefault() throws Exception {
        return "success";
    }

}
