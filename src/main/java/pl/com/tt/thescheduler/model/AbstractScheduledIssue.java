/*
 * Extends the issue template with the options used when a scheduled issue is created: priority
 * increase, creation on resolution or at maximum priority, linking, the last real issue id and an
 * initial status. Instances come from the all-fields constructor, from the nested Builder, or by
 * copying another instance. None of these paths copies the fields or params maps, so an object
 * shares them with its source, and later changes made through either are seen by both.
 */
package pl.com.tt.thescheduler.model;

import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.com.tt.thescheduler.model.ao.IssuesInterface;

public class AbstractScheduledIssue extends AbstractIssue {

    /**
     * All flags are Boolean wrappers and may be null when never set; callers that unbox them get a
     * NullPointerException.
     */
    protected Boolean increasePriority;
    protected Boolean createWhenResolution;
    protected Boolean createWhenPriorityHasMaxValue;
    /**
     * The linking mode is a CreateLinkedType value from IssuesInterface and is null when not set.
     */
    protected IssuesInterface.CreateLinkedType createLinked;
    protected Long issueLinkTypeId;
    protected Long lastRealIssueId;
    protected Status initialStatus;

    public static final String ARRAY_SEPARATOR = "&";
    private static final Logger logger = Logger.getLogger(AbstractScheduledIssue.class.getName());

    public AbstractScheduledIssue(
            Integer id,
            Long issueTypeId,
            Map<String, Field> fields,
            Map<String, List<Param>> params,
            Boolean increasePriority,
            Boolean createWhenResolution,
            Boolean createWhenPriorityHasMaxValue,
            IssuesInterface.CreateLinkedType createLinked,
            Long issueLinkTypeId,
            Long lastRealIssueId,
            Status initialStatus) {
        // Stores the given maps as passed, without copying them.
        this.id = id;
        this.issueTypeId = issueTypeId;
        this.fields = fields;
        this.params = params;
        this.increasePriority = increasePriority;
        this.createWhenResolution = createWhenResolution;
        this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
        this.createLinked = createLinked;
        this.issueLinkTypeId = issueLinkTypeId;
        this.lastRealIssueId = lastRealIssueId;
        this.initialStatus = initialStatus;
    }

    /**
     * Takes the builder's maps by reference, so an addField or addParam call on the builder after
     * build also changes this object.
     */
    public AbstractScheduledIssue(AbstractScheduledIssue.Builder builder) {
        this.id = builder.id;
        this.issueTypeId = builder.issueTypeId;
        this.fields = builder.fields;
        this.params = builder.params;
        this.increasePriority = builder.increasePriority;
        this.createWhenResolution = builder.createWhenResolution;
        this.createWhenPriorityHasMaxValue = builder.createWhenPriorityHasMaxValue;
        this.createLinked = builder.createLinked;
        this.issueLinkTypeId = builder.issueLinkTypeId;
        this.lastRealIssueId = builder.lastRealIssueId;
        this.initialStatus = builder.initialStatus;
    }

    /**
     * Copies every setting except id, so the copy starts with a null id; its maps and status are
     * the same objects as the source's.
     */
    public AbstractScheduledIssue(AbstractScheduledIssue scheduledIssue) {
        this.issueTypeId = scheduledIssue.issueTypeId;
        this.fields = scheduledIssue.fields;
        this.params = scheduledIssue.params;
        this.increasePriority = scheduledIssue.increasePriority;
        this.createWhenResolution = scheduledIssue.createWhenResolution;
        this.createWhenPriorityHasMaxValue = scheduledIssue.createWhenPriorityHasMaxValue;
        this.createLinked = scheduledIssue.createLinked;
        this.issueLinkTypeId = scheduledIssue.issueLinkTypeId;
        this.lastRealIssueId = scheduledIssue.lastRealIssueId;
        this.initialStatus = scheduledIssue.initialStatus;
    }

    public Long getIssueLinkTypeId() {
        // A null link type id is reported as 0L, so callers never receive null from this getter.
        if(this.issueLinkTypeId == null){
            return 0L;
        }
        return issueLinkTypeId;
    }

    public Status getInitialStatus() {
        return initialStatus;
    }

    public void setInitialStatus(Status initialStatus) {
        this.initialStatus = initialStatus;
    }

    public void setIssueLinkTypeId(Long issueLinkTypeId) {
        this.issueLinkTypeId = issueLinkTypeId;
    }

    public Boolean isIncreasePriority() {
        return increasePriority;
    }

    public void setIncreasePriority(Boolean increasePriority) {
        this.increasePriority = increasePriority;
    }

    /**
     * Returns the stored id, or null when none has been set.
     */
    public Long getLastRealIssueId() {
        if (this.lastRealIssueId != null) {
            return lastRealIssueId;
        }

        return null;
    }

    public void setLastRealIssueId(Long lastRealIssueId) {
        this.lastRealIssueId = lastRealIssueId;
    }

    public Boolean getCreateWhenResolution() {
        return createWhenResolution;
    }

    public void setCreateWhenResolution(Boolean createWhenResolution) {
        this.createWhenResolution = createWhenResolution;
    }

    public Boolean getCreateWhenPriorityHasMaxValue() {
        return createWhenPriorityHasMaxValue;
    }

    public void setCreateWhenPriorityHasMaxValue(Boolean createWhenPriorityHasMaxValue) {
        this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
    }

    public IssuesInterface.CreateLinkedType getCreateLinked() {
        return createLinked;
    }

    public void setCreateLinked(IssuesInterface.CreateLinkedType createLinked) {
        this.createLinked = createLinked;
    }

    /**
     * Collects settings through setters and adders, then build passes the builder to the builder
     * constructor. The fields and params maps start empty, so the adders work without setup.
     */
    public static class Builder {
        private Integer id;
        private Long projectId;
        private Long issueTypeId;
        private Map<String, Field> fields = new HashMap<>();
        private Map<String, List<Param>> params = new HashMap<>();
        private Boolean increasePriority;
        private Boolean createWhenResolution;
        private Boolean createWhenPriorityHasMaxValue;
        private IssuesInterface.CreateLinkedType createLinked;
        private Long issueLinkTypeId;
        private Long lastRealIssueId;
        private Status initialStatus;

        public void setId(Integer id) {
            this.id = id;
        }

        public void setProjectId(Long projectId) {
            this.projectId = projectId;
        }

        public void setIssueTypeId(Long issueTypeId) {
            this.issueTypeId = issueTypeId;
        }

        /**
         * Keyed by the field's own name, so adding a second field with the same name replaces the
         * first.
         */
        public void addField(Field field) {
            this.fields.put(field.getFieldName(), field);
        }

        /**
         * Groups params by name: the first param of a name starts a new list and later ones are
         * appended to it, so adding a=1 then a=2 yields {a:[a=1, a=2]}.
         */
        public void addParam(Param param) {
            List<Param> paramList = new ArrayList<>();
            if (this.params.get(param.getParamName()) != null) {
                // The stored list is reused and changed in place, so the put below matters only
                // for a new name.
                paramList = this.params.get(param.getParamName());
            }
            paramList.add(param);
            this.params.put(param.getParamName(), paramList);
        }

        public void setIncreasePriority(Boolean increasePriority) {
            this.increasePriority = increasePriority;
        }

        public void setCreateWhenResolution(Boolean createWhenResolution) {
            this.createWhenResolution = createWhenResolution;
        }

        public void setCreateWhenPriorityHasMaxValue(Boolean createWhenPriorityHasMaxValue) {
            this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
        }

        public void setCreateLinked(IssuesInterface.CreateLinkedType createLinked) {
            this.createLinked = createLinked;
        }

        public void setIssueLinkTypeId(Long issueLinkTypeId) {
            this.issueLinkTypeId = issueLinkTypeId;
        }

        public void setLastRealIssueId(Long lastRealIssueId) {
            this.lastRealIssueId = lastRealIssueId;
        }

        public void setInitialStatus(Status initialStatus) {
            this.initialStatus = initialStatus;
        }

        /**
         * Each call creates a new object, but all objects built from one builder share its maps.
         */
        public AbstractScheduledIssue build() {
            AbstractScheduledIssue scheduledIssue = new AbstractScheduledIssue(this);
            return scheduledIssue;
        }
    }

}
