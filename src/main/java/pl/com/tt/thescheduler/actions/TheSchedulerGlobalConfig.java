/*
 * Web action for the plugin's global configuration page; it runs the inherited doDefault, ignores
 * its result and always returns "success".
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

@Scanned
public class TheSchedulerGlobalConfig extends JiraWebActionSupport
{

    public TheSchedulerGlobalConfig()
    {
    }

    public String doDefault() throws Exception
    {
        super.doDefault();
        return "success";
    }
}
