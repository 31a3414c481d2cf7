/*
 * Web fragment condition that shows its fragment only when the context holds a logged-in user who,
 * according to the access manager service, has plugin access to the context's project.
 */
package pl.com.tt.thescheduler.utils;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.web.Condition;

import java.beans.ConstructorProperties;
import java.util.Map;

import org.springframework.util.Assert;

import pl.com.tt.thescheduler.service.AccessManagerService;

@Scanned
public class SchedulerPermissionCondition implements Condition {

    private static final String PROJECT_KEY = "project";
    private static final String USER_KEY = "user";
    private final AccessManagerService accessManagerService;


    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A context without the project key fails this Spring assertion with
        // IllegalArgumentException instead of hiding the fragment; a key mapped to null passes the
        // assertion and then fails at getKey.
        Assert.isTrue(context.containsKey(PROJECT_KEY), "project is missing from condition context");
        ApplicationUser user = (ApplicationUser) context.get(USER_KEY);
        Project project = (Project) context.get(PROJECT_KEY);
        // A null user returns false before the access service is called.
        return user != null && accessManagerService.hasPluginAccessPermission(user.getKey(), project.getKey());
    }

    @ConstructorProperties("accessManagerService")
    public SchedulerPermissionCondition(AccessManagerService accessManagerService) {
        this.accessManagerService = accessManagerService;
    }
}
