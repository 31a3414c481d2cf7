/* Host stand-in: links between issues, each with a link type (from the projects area's IssueLinkTypeManager). */
package host.issues;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class HostIssueLinkManager implements IssueLinkManager {
    private static final String LINKING_OPTION = "jira.option.issuelinking";

    private final HostIssueManager issueManager;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final AtomicLong lastId = new AtomicLong(10000);

    public HostIssueLinkManager(HostIssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /** On unless the application property jira.option.issuelinking says "false". */
    @Override
    public boolean isLinkingEnabled() {
        String option = Lookups.property(LINKING_OPTION);
        return option == null || option.isBlank() || Boolean.parseBoolean(option.trim());
    }

    /** Links source to destination; a link that exists already (same issues and type) is left as it is. */
    @Override
    public synchronized void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence,
                                             ApplicationUser user) throws CreateException {
        if (issueManager.getIssueObject(sourceIssueId) == null) {
            throw new CreateException("The source issue " + sourceIssueId + " does not exist.");
        }
        if (issueManager.getIssueObject(destinationIssueId) == null) {
            throw new CreateException("The destination issue " + destinationIssueId + " does not exist.");
        }
        if (issueLinkTypeId == null) {
            throw new CreateException("No issue link type given.");
        }
        IssueLinkTypeManager typeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        if (typeManager != null && typeManager.getIssueLinkType(issueLinkTypeId) == null) {
            throw new CreateException("No issue link type with id " + issueLinkTypeId + ".");
        }
        for (Link link : links) {
            if (link.sourceId.equals(sourceIssueId) && link.destinationId.equals(destinationIssueId)
                    && link.linkTypeId.equals(issueLinkTypeId)) {
                return;
            }
        }
        long nextSequence = sequence != null ? sequence : getOutwardLinks(sourceIssueId).size();
        // In this stub the link is only added to the list. Jira also writes the new link into the
        // change history of the linked issues.
        links.add(new Link(lastId.incrementAndGet(), sourceIssueId, destinationIssueId, issueLinkTypeId, nextSequence));
    }

    /** Links from the issue to others, by sequence; links to deleted issues are left out. */
    public List<Link> getOutwardLinks(Long issueId) {
        return select(link -> Objects.equals(link.sourceId, issueId));
    }

    /** Links from other issues to this one. */
    public List<Link> getInwardLinks(Long issueId) {
        return select(link -> Objects.equals(link.destinationId, issueId));
    }

    private List<Link> select(Predicate<Link> predicate) {
        return links.stream()
                .filter(predicate)
                .filter(link -> issueManager.getIssueObject(link.sourceId) != null && issueManager.getIssueObject(link.destinationId) != null)
                .sorted((a, b) -> Long.compare(a.sequence, b.sequence))
                .collect(Collectors.toList());
    }

    /** One link: source issue, destination issue, link type, sequence among the source's links. */
    public static final class Link {
        private final Long id;
        private final Long sourceId;
        private final Long destinationId;
        private final Long linkTypeId;
        private final long sequence;

        Link(Long id, Long sourceId, Long destinationId, Long linkTypeId, long sequence) {
            this.id = id;
            this.sourceId = sourceId;
            this.destinationId = destinationId;
            this.linkTypeId = linkTypeId;
            this.sequence = sequence;
        }

        public Long getId() {
            return id;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public Long getDestinationId() {
            return destinationId;
        }

        public Long getLinkTypeId() {
            return linkTypeId;
        }

        public long getSequence() {
            return sequence;
        }

        /** Null when the type is unknown or the projects area is not running. */
        public IssueLinkType getIssueLinkType() {
            IssueLinkTypeManager typeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
            return typeManager == null ? null : typeManager.getIssueLinkType(linkTypeId);
        }

        @Override
        public String toString() {
            return sourceId + " -[" + linkTypeId + "]-> " + destinationId;
        }
    }
}
