/*
 * Action whose default command returns SUCCESS unconditionally, with no lookup or check.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

@Scanned
public class WhatsNew extends JiraWebActionSupport {

    @Override
    public String doDefault() {
        return SUCCESS;
    }
}
