/* Host stand-in: starts the issues area (issues, links, custom fields, fields, screens, search) from the seed. */
package host.issues;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

public final class IssuesHost {
    private IssuesHost() {
    }

    /**
     * The area's services, one per API type: IssueManager (also the host's transition method),
     * IssueFactory, IssueService, IssueLinkManager, CustomFieldManager, FieldManager,
     * FieldLayoutManager, FieldScreenRendererFactory and SearchService (Search, the JQL function hook).
     * issueCounters: the file that keeps the last issue id and numbers between launches, or null.
     */
    public static List<Object> start(JsonObject seed, Path issueCounters) {
        HostIssueManager issueManager = new HostIssueManager();
        issueManager.loadSeed(seed);
        issueManager.keepCounters(issueCounters);
        HostCustomFieldManager customFieldManager = new HostCustomFieldManager();
        customFieldManager.loadSeed(seed);
        HostFieldManager fieldManager = new HostFieldManager(customFieldManager);
        HostFieldLayoutManager fieldLayoutManager = new HostFieldLayoutManager(fieldManager, customFieldManager);
        return List.of(
                issueManager,
                new HostIssueFactory(issueManager),
                new HostIssueService(issueManager),
                new HostIssueLinkManager(issueManager),
                customFieldManager,
                fieldManager,
                fieldLayoutManager,
                new HostFieldScreenRendererFactory(fieldLayoutManager),
                new Search(issueManager));
    }
}
