/*
 * Holds one scheduled issue as a mutable set of properties with no behaviour of its own: each
 * value sits in a private field and is read or replaced only through its public getter and setter.
 * Jackson uses those same accessors to write the bean to JSON and read it back. The values form
 * groups that are filled independently: issue content (summary, labels, project, issue type,
 * priority, reporter, assignee), schedule state and fire times, audit data, nested beans for
 * links, triggers, fields, params, validation and sharing, and permission flags. Nothing ties one
 * field to another, so the caller must set a raw value and its display form (an id and its name, a
 * timestamp and its formatted text) together.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import pl.com.tt.thescheduler.service.triggers.ScheduleState;

/**
 * With its default settings this annotation keeps Jackson's normal visibility rules, so JSON
 * property names come from the public accessor names below; renaming a getter or setter renames
 * the property in the JSON.
 */
@JsonAutoDetect
public class ScheduledIssueBean {
    /**
     * Boxed types such as this Integer start as null, so an unset id can be told apart from a real
     * one; the constructor assigns nothing.
     */
    private Integer id;
    private String name;
    private String description;

    private String summary;
    private String issueDescription;
    /**
     * The list passed to setLabels is kept by reference and returned as is by getLabels, so a
     * change made through either side is seen by the other.
     */
    private List<String> labels;

    /**
     * The id, key and name of the project are separate fields, and the bean never checks that they
     * describe the same project.
     */
    private Long projectId;
    private String projectKey;
    private String projectName;

    private Long issueTypeId;
    private String issueTypeName;
    private String issueTypeIcon;

    private String priorityName;
    private String priorityIcon;

    private String reporter;
    private String reporterFullName;
    private String reporterAvatar;

    private String assignee;
    private String assigneeFullName;
    private String assigneeAvatar;

    private ScheduleState state;
    /**
     * Boolean wrappers give this flag and the others like it three values: null when never set,
     * true or false; unboxing a null one into a boolean throws NullPointerException.
     */
    private Boolean disabled;
    private CalendarBean calendar;
    private Boolean increasePriority;
    private Boolean createWhenResolution;
    private Boolean createWhenPriorityHasMaxValue;

    private String createdBy;
    private String createdByFullName;
    private String createdByAvatar;
    /**
     * Each Timestamp here has a matching Formatted string that is stored separately; setting one
     * never updates the other, so changing only createdAt would leave the JSON showing two
     * different times.
     */
    private Timestamp createdAt;
    private String createdAtFormatted;

    private String modifiedBy;
    private String modifiedByFullName;
    private String modifiedByAvatar;
    private Timestamp modifiedAt;
    private String modifiedAtFormatted;

    /**
     * The previous and next fire times follow the same pairing: the Timestamp and its formatted
     * text are independent fields.
     */
    private Timestamp prevFireTime;
    private String prevFireTimeFormatted;
    private Timestamp nextFireTime;
    private String nextFireTimeFormatted;
    /**
     * Both counters are Integer and null until set, and neither is derived from the other or from
     * the fire times.
     */
    private Integer fireCount;

    private List<LinkedIssueBean> linkedIssues;
    private List<TriggerBean> triggers;
    private List<FieldBean> fields;
    private List<ParamBean> params;

    private ScheduledIssueValidationResultBean validationResult;
    private Boolean triggerPerformanceIssues;

    /**
     * The permission flags are stored, not computed: each getter reports exactly what the caller
     * set, with null meaning never set.
     */
    private Boolean hasClonePermission;
    private Boolean hasSharePermission;
    private Boolean hasManagePermission;
    /**
     * Jackson exposes this under the property name scheduledIssueShareBean, taken from its
     * accessors.
     */
    private ScheduledIssueShareBean scheduledIssueShareBean;

    private String createLinked;
    private String createLinkedType;

    private Integer fireHistoryCount;

    private Boolean createAsSubtask;
    private Long parentIssueId;
    private String parentIssueKey;
    /**
     * Unlike the boxed counters above, this is a primitive int, so it reads 0 when never set and
     * the JSON always carries a number for it.
     */
    private int subtasksCount;

    private String dueDate;

    private StatusBean initialStatus;

    /**
     * Its accessors are isAnyTriggerSkipping and setAnyTriggerSkipping, so Jackson names the
     * property anyTriggerSkipping and the private field name with its "is" prefix never appears in
     * JSON; being primitive, it starts as false.
     */
    private boolean isAnyTriggerSkipping;

    /**
     * The same naming rule applies here, giving swappingAssigneeField, swappingReporterField and
     * swappingAnyUserField in JSON, each false by default; the any-user flag is set on its own and
     * not derived from the other two.
     */
    private boolean isSwappingAssigneeField;
    private boolean isSwappingReporterField;
    private boolean isSwappingAnyUserField;

    /**
     * Jackson needs this no-argument constructor to create the bean before it calls the setters
     * when reading JSON; afterwards object and boxed fields are null, and the primitives are false
     * or 0.
     */
    public ScheduledIssueBean() {
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getIssueDescription() {
        return this.issueDescription;
    }

    /**
     * Returns the stored list itself, not a copy, and null if setLabels was never called.
     */
    public List<String> getLabels() {
        return this.labels;
    }

    public Long getProjectId() {
        return this.projectId;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public Long getIssueTypeId() {
        return this.issueTypeId;
    }

    public String getIssueTypeName() {
        return this.issueTypeName;
    }

    public String getIssueTypeIcon() {
        return this.issueTypeIcon;
    }

    public String getPriorityName() {
        return this.priorityName;
    }

    public String getPriorityIcon() {
        return this.priorityIcon;
    }

    public String getReporter() {
        return this.reporter;
    }

    public String getReporterFullName() {
        return this.reporterFullName;
    }

    public String getReporterAvatar() {
        return this.reporterAvatar;
    }

    public String getAssignee() {
        return this.assignee;
    }

    public String getAssigneeFullName() {
        return this.assigneeFullName;
    }

    public String getAssigneeAvatar() {
        return this.assigneeAvatar;
    }

    public ScheduleState getState() {
        return this.state;
    }

    /**
     * Can return null; a caller that writes if (bean.getDisabled()) unboxes the result and throws
     * NullPointerException when the flag was never set.
     */
    public Boolean getDisabled() {
        return this.disabled;
    }

    public CalendarBean getCalendar() {
        return this.calendar;
    }

    public Boolean getIncreasePriority() {
        return this.increasePriority;
    }

    public Boolean getCreateWhenResolution() {
        return this.createWhenResolution;
    }

    public Boolean getCreateWhenPriorityHasMaxValue() {
        return this.createWhenPriorityHasMaxValue;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getCreatedByFullName() {
        return this.createdByFullName;
    }

    public String getCreatedByAvatar() {
        return this.createdByAvatar;
    }

    /**
     * Returns the stored Timestamp object itself; Timestamp is mutable, so calling setTime on the
     * result changes the bean's value as well.
     */
    public Timestamp getCreatedAt() {
        return this.createdAt;
    }

    public String getCreatedAtFormatted() {
        return this.createdAtFormatted;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }

    public String getModifiedByFullName() {
        return this.modifiedByFullName;
    }

    public String getModifiedByAvatar() {
        return this.modifiedByAvatar;
    }

    public Timestamp getModifiedAt() {
        return this.modifiedAt;
    }

    public String getModifiedAtFormatted() {
        return this.modifiedAtFormatted;
    }

    public Timestamp getPrevFireTime() {
        return this.prevFireTime;
    }

    public String getPrevFireTimeFormatted() {
        return this.prevFireTimeFormatted;
    }

    public Timestamp getNextFireTime() {
        return this.nextFireTime;
    }

    public String getNextFireTimeFormatted() {
        return this.nextFireTimeFormatted;
    }

    public Integer getFireCount() {
        return this.fireCount;
    }

    /**
     * Like getLabels, this and the three list getters below return the bean's own list, so adding
     * or removing entries changes the bean.
     */
    public List<LinkedIssueBean> getLinkedIssues() {
        return this.linkedIssues;
    }

    public List<TriggerBean> getTriggers() {
        return this.triggers;
    }

    public List<FieldBean> getFields() {
        return this.fields;
    }

    public List<ParamBean> getParams() {
        return this.params;
    }

    public ScheduledIssueValidationResultBean getValidationResult() {
        return this.validationResult;
    }

    public Boolean getTriggerPerformanceIssues() {
        return this.triggerPerformanceIssues;
    }

    public Boolean getHasClonePermission() {
        return this.hasClonePermission;
    }

    public Boolean getHasSharePermission() {
        return this.hasSharePermission;
    }

    public Boolean getHasManagePermission() {
        return this.hasManagePermission;
    }

    public ScheduledIssueShareBean getScheduledIssueShareBean() {
        return this.scheduledIssueShareBean;
    }

    public String getCreateLinked() {
        return this.createLinked;
    }

    public String getCreateLinkedType() {
        return this.createLinkedType;
    }

    public Integer getFireHistoryCount() {
        return this.fireHistoryCount;
    }

    public Boolean getCreateAsSubtask() {
        return this.createAsSubtask;
    }

    public Long getParentIssueId() {
        return this.parentIssueId;
    }

    public String getParentIssueKey() {
        return this.parentIssueKey;
    }

    /**
     * Returns 0 both when the count is really zero and when it was never set; the two cases cannot
     * be told apart.
     */
    public int getSubtasksCount() {
        return this.subtasksCount;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public StatusBean getInitialStatus() {
        return this.initialStatus;
    }

    /**
     * Because this getter is paired with setAnyTriggerSkipping, both sides of the JSON mapping use
     * anyTriggerSkipping.
     */
    public boolean isAnyTriggerSkipping() {
        return this.isAnyTriggerSkipping;
    }

    public boolean isSwappingAssigneeField() {
        return this.isSwappingAssigneeField;
    }

    public boolean isSwappingReporterField() {
        return this.isSwappingReporterField;
    }

    public boolean isSwappingAnyUserField() {
        return this.isSwappingAnyUserField;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public void setIssueDescription(final String issueDescription) {
        this.issueDescription = issueDescription;
    }

    /**
     * Stores the given reference as is, null included, with no copy and no check of the entries.
     */
    public void setLabels(final List<String> labels) {
        this.labels = labels;
    }

    public void setProjectId(final Long projectId) {
        this.projectId = projectId;
    }

    public void setProjectKey(final String projectKey) {
        this.projectKey = projectKey;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    public void setIssueTypeId(final Long issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public void setIssueTypeName(final String issueTypeName) {
        this.issueTypeName = issueTypeName;
    }

    public void setIssueTypeIcon(final String issueTypeIcon) {
        this.issueTypeIcon = issueTypeIcon;
    }

    public void setPriorityName(final String priorityName) {
        this.priorityName = priorityName;
    }

    public void setPriorityIcon(final String priorityIcon) {
        this.priorityIcon = priorityIcon;
    }

    public void setReporter(final String reporter) {
        this.reporter = reporter;
    }

    public void setReporterFullName(final String reporterFullName) {
        this.reporterFullName = reporterFullName;
    }

    public void setReporterAvatar(final String reporterAvatar) {
        this.reporterAvatar = reporterAvatar;
    }

    public void setAssignee(final String assignee) {
        this.assignee = assignee;
    }

    public void setAssigneeFullName(final String assigneeFullName) {
        this.assigneeFullName = assigneeFullName;
    }

    public void setAssigneeAvatar(final String assigneeAvatar) {
        this.assigneeAvatar = assigneeAvatar;
    }

    /**
     * Accepts any state, null included; the bean does not check it against the fire times or the
     * disabled flag.
     */
    public void setState(final ScheduleState state) {
        this.state = state;
    }

    public void setDisabled(final Boolean disabled) {
        this.disabled = disabled;
    }

    public void setCalendar(final CalendarBean calendar) {
        this.calendar = calendar;
    }

    public void setIncreasePriority(final Boolean increasePriority) {
        this.increasePriority = increasePriority;
    }

    public void setCreateWhenResolution(final Boolean createWhenResolution) {
        this.createWhenResolution = createWhenResolution;
    }

    public void setCreateWhenPriorityHasMaxValue(final Boolean createWhenPriorityHasMaxValue) {
        this.createWhenPriorityHasMaxValue = createWhenPriorityHasMaxValue;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedByFullName(final String createdByFullName) {
        this.createdByFullName = createdByFullName;
    }

    public void setCreatedByAvatar(final String createdByAvatar) {
        this.createdByAvatar = createdByAvatar;
    }

    /**
     * Leaves createdAtFormatted unchanged; set both fields together.
     */
    public void setCreatedAt(final Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedAtFormatted(final String createdAtFormatted) {
        this.createdAtFormatted = createdAtFormatted;
    }

    public void setModifiedBy(final String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedByFullName(final String modifiedByFullName) {
        this.modifiedByFullName = modifiedByFullName;
    }

    public void setModifiedByAvatar(final String modifiedByAvatar) {
        this.modifiedByAvatar = modifiedByAvatar;
    }

    public void setModifiedAt(final Timestamp modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setModifiedAtFormatted(final String modifiedAtFormatted) {
        this.modifiedAtFormatted = modifiedAtFormatted;
    }

    public void setPrevFireTime(final Timestamp prevFireTime) {
        this.prevFireTime = prevFireTime;
    }

    public void setPrevFireTimeFormatted(final String prevFireTimeFormatted) {
        this.prevFireTimeFormatted = prevFireTimeFormatted;
    }

    /**
     * Leaves nextFireTimeFormatted unchanged, and nothing here checks that the next time falls
     * after prevFireTime.
     */
    public void setNextFireTime(final Timestamp nextFireTime) {
        this.nextFireTime = nextFireTime;
    }

    public void setNextFireTimeFormatted(final String nextFireTimeFormatted) {
        this.nextFireTimeFormatted = nextFireTimeFormatted;
    }

    public void setFireCount(final Integer fireCount) {
        this.fireCount = fireCount;
    }

    /**
     * Keeps the caller's list by reference, so later edits to that list show up in this bean and
     * in its JSON.
     */
    public void setLinkedIssues(final List<LinkedIssueBean> linkedIssues) {
        this.linkedIssues = linkedIssues;
    }

    public void setTriggers(final List<TriggerBean> triggers) {
        this.triggers = triggers;
    }

    public void setFields(final List<FieldBean> fields) {
        this.fields = fields;
    }

    public void setParams(final List<ParamBean> params) {
        this.params = params;
    }

    public void setValidationResult(final ScheduledIssueValidationResultBean validationResult) {
        this.validationResult = validationResult;
    }

    public void setTriggerPerformanceIssues(final Boolean triggerPerformanceIssues) {
        this.triggerPerformanceIssues = triggerPerformanceIssues;
    }

    public void setHasClonePermission(final Boolean hasClonePermission) {
        this.hasClonePermission = hasClonePermission;
    }

    public void setHasSharePermission(final Boolean hasSharePermission) {
        this.hasSharePermission = hasSharePermission;
    }

    public void setHasManagePermission(final Boolean hasManagePermission) {
        this.hasManagePermission = hasManagePermission;
    }

    public void setScheduledIssueShareBean(final ScheduledIssueShareBean scheduledIssueShareBean) {
        this.scheduledIssueShareBean = scheduledIssueShareBean;
    }

    public void setCreateLinked(final String createLinked) {
        this.createLinked = createLinked;
    }

    public void setCreateLinkedType(final String createLinkedType) {
        this.createLinkedType = createLinkedType;
    }

    public void setFireHistoryCount(final Integer fireHistoryCount) {
        this.fireHistoryCount = fireHistoryCount;
    }

    public void setCreateAsSubtask(final Boolean createAsSubtask) {
        this.createAsSubtask = createAsSubtask;
    }

    public void setParentIssueId(final Long parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    public void setParentIssueKey(final String parentIssueKey) {
        this.parentIssueKey = parentIssueKey;
    }

    /**
     * Accepts any int, negative values included.
     */
    public void setSubtasksCount(final int subtasksCount) {
        this.subtasksCount = subtasksCount;
    }

    public void setDueDate(final String dueDate) {
        this.dueDate = dueDate;
    }

    public void setInitialStatus(final StatusBean initialStatus) {
        this.initialStatus = initialStatus;
    }

    /**
     * The method name drops the field's "is" prefix, which is what lets Jackson match it to
     * isAnyTriggerSkipping under the property anyTriggerSkipping when reading JSON.
     */
    public void setAnyTriggerSkipping(final boolean isAnyTriggerSkipping) {
        this.isAnyTriggerSkipping = isAnyTriggerSkipping;
    }

    public void setSwappingAssigneeField(final boolean isSwappingAssigneeField) {
        this.isSwappingAssigneeField = isSwappingAssigneeField;
    }

    public void setSwappingReporterField(final boolean isSwappingReporterField) {
        this.isSwappingReporterField = isSwappingReporterField;
    }

    /**
     * Stored as given; it is not recomputed when the assignee or reporter flags change.
     */
    public void setSwappingAnyUserField(final boolean isSwappingAnyUserField) {
        this.isSwappingAnyUserField = isSwappingAnyUserField;
    }
}
