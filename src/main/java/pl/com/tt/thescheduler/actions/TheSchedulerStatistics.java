/*
 * Action whose default command always returns SUCCESS, loading no data and checking no
 * permissions.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

@Scanned
public class TheSchedulerStatistics extends JiraWebActionSupport {
    
    @Override
    public String doDefault() throws Exception {
        return SUCCESS;
    }
}
