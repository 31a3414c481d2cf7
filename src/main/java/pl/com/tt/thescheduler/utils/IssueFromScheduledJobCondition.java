/*
 * Web fragment condition that shows its fragment only for issues that have a fire history entry,
 * looked up by the id of the context's issue. init ignores its parameters, and the fire history
 * service arrives through the constructor.
 */
package pl.com.tt.thescheduler.utils;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.web.Condition;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Optional;

import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.service.FireHistoryService;

@Scanned
public class IssueFromScheduledJobCondition implements Condition {

    private final FireHistoryService fireHistoryService;

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {

        // The context must hold a MutableIssue under "issue"; otherwise the cast or getId throws
        // instead of returning false.
        MutableIssue issue = (MutableIssue) context.get("issue");

        Optional<FireHistoryEntry> fireHistoryEntry = fireHistoryService.getFireHistoryEntryForIssue(issue.getId());
        return fireHistoryEntry.isPresent();
    }

    @ConstructorProperties("fireHistoryService")
    public IssueFromScheduledJobCondition(FireHistoryService fireHistoryService) {
        this.fireHistoryService = fireHistoryService;
    }
}
