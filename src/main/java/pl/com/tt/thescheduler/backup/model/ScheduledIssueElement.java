/*
 * Maps one scheduled-issue entry of a backup XML document to a plain bean that JAXB fills and
 * reads through its fields, not through the accessors. The XmlType propOrder fixes the order of
 * child elements on output. Scalar settings have simple getters and setters. The four list-valued
 * children have no setter: their getters create an empty list on first use and return that same
 * live list, so callers add items to it.
 */
package pl.com.tt.thescheduler.backup.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every mapped field, or JAXB rejects the class. Its order is not the order
 * the fields are declared in: FireHistoryElement is written after issueLinkTypeId and before
 * createAsSubtask, even though the field is declared last.
 */
@XmlRootElement(name = "ScheduledIssueElement")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "name",
    "createdBy",
    "description",
    "projectId",
    "issueTypeId",
    "disabled",
    "increasePriority",
    "createWhenResolution",
    "createWhenPriorityHasMaxValue",
    "triggerElement",
    "fieldElement",
    "paramElement",
    "sharedSIElement",
    "createLinked",
    "issueLinkTypeId",
    "fireHistoryElement",
        "createAsSubtask",
        "parentIssueId",
        "sISubtaskElement"
})
public class ScheduledIssueElement {

    // required = true only marks the element as mandatory in a generated schema. Unmarshalling
    // without schema validation can still leave name null.
    @XmlElement(required = true)
    protected String name;
    protected String createdBy;
    protected String description;
    // Primitive fields keep their Java default (0 or false) when the element is absent, so a
    // missing value cannot be told apart from an explicit zero or false.
    protected long projectId;
    protected long issueTypeId;
    protected boolean disabled;
    protected boolean increasePriority;
    // Unlike the other booleans, this one starts as true. JAXB builds the object with the no-arg
    // constructor, so input that omits the element keeps it true.
    protected boolean createWhenResolution = true;
    protected boolean createWhenPriorityHasMaxValue;
    // No wrapper element is declared, so each list item is a repeated TriggerElement child placed
    // directly inside this element. FieldElement, ParamElement, SISubtaskElement and
    // FireHistoryElement follow the same pattern.
    @XmlElement(name = "TriggerElement")
    protected List<TriggerElement> triggerElement;
    @XmlElement(name = "FieldElement")
    protected List<FieldElement> fieldElement;
    @XmlElement(name = "ParamElement")
    protected List<ParamElement> paramElement;
    // A single optional child; it stays null when the input has no SharedSIElement.
    @XmlElement(name = "SharedSIElement")
    protected SharedSIElement sharedSIElement;
    protected int createLinked;
    protected long issueLinkTypeId;
    protected boolean createAsSubtask;
    protected long parentIssueId;

    @XmlElement(name = "SISubtaskElement")
    protected List<SISubtaskElement> sISubtaskElement;

    @XmlElement(name = "FireHistoryElement")
    protected List<FireHistoryElement> fireHistoryElement;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long value) {
        this.projectId = value;
    }

    public long getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(long value) {
        this.issueTypeId = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean value) {
        this.disabled = value;
    }

    public boolean isIncreasePriority() {
        return increasePriority;
    }

    public void setIncreasePriority(boolean value) {
        this.increasePriority = value;
    }

    public boolean isCreateWhenResolution() {
        return createWhenResolution;
    }

    public void setCreateWhenResolution(boolean value) {
        this.createWhenResolution = value;
    }

    public boolean isCreateWhenPriorityHasMaxValue() {
        return createWhenPriorityHasMaxValue;
    }

    public void setCreateWhenPriorityHasMaxValue(boolean value) {
        this.createWhenPriorityHasMaxValue = value;
    }

    // Never returns null. The list is created on first call and returned live, so
    // getTriggerElement().add(t) is the way to attach a trigger.
    public List<TriggerElement> getTriggerElement() {
        if (triggerElement == null) {
            triggerElement = new ArrayList<TriggerElement>();
        }
        return this.triggerElement;
    }

    public List<FieldElement> getFieldElement() {
        if (fieldElement == null) {
            fieldElement = new ArrayList<FieldElement>();
        }
        return this.fieldElement;
    }

    public List<ParamElement> getParamElement() {
        if (paramElement == null) {
            paramElement = new ArrayList<ParamElement>();
        }
        return this.paramElement;
    }

    public SharedSIElement getSharedSIElement() {
        return sharedSIElement;
    }

    public void setSharedSIElement(SharedSIElement value) {
        this.sharedSIElement = value;
    }

    public int getCreateLinked() {
        return createLinked;
    }

    public void setCreateLinked(int createLinked) {
        this.createLinked = createLinked;
    }

    public long getIssueLinkTypeId() {
        return issueLinkTypeId;
    }

    public void setIssueLinkTypeId(long issueLinkTypeId) {
        this.issueLinkTypeId = issueLinkTypeId;
    }

    // Same lazy pattern as the other list getters; repeated calls return the same instance.
    public List<FireHistoryElement> getFireHistoryElement() {
        if (this.fireHistoryElement == null) {
            this.fireHistoryElement = new ArrayList<>();
        }
        return this.fireHistoryElement;
    }

    public boolean isCreateAsSubtask() {
        return createAsSubtask;
    }

    public void setCreateAsSubtask(boolean createAsSubtask) {
        this.createAsSubtask = createAsSubtask;
    }

    public long getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(long parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    // The XML element name is SISubtaskElement, while the field keeps a lowercase leading s; only
    // the annotation decides the element name.
    public List<SISubtaskElement> getSISubtaskElement() {
        if (sISubtaskElement == null) {
            sISubtaskElement = new ArrayList<SISubtaskElement>();
        }
        return this.sISubtaskElement;
    }
}
