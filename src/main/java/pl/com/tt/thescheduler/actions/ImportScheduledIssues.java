/*
 * Web action whose default command always returns "success", so the view is shown without
 * preparing any data.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

@Scanned
public class ImportScheduledIssues extends JiraWebActionSupport {

    @Override
    public String doDefault() throws Exception {
        return "success";
    }

}
