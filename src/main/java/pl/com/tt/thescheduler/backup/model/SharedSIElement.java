/*
 * Holds the sharing settings of a scheduled issue as a JAXB bean: two boolean flags plus groups,
 * users and roles, each stored as a single string. The format of those strings is not parsed or
 * checked here; they are copied as they are.
 */
package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty XmlType name makes this an anonymous type bound to its root element, and propOrder
 * fixes the output order of the five children.
 */
@XmlRootElement(name = "SharedSIElement")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sharedToEveryone",
    "sharedToLead",
    "sharedGroups",
    "sharedUsers",
    "sharedRoles"
})
public class SharedSIElement {

    protected boolean sharedToEveryone;
    protected boolean sharedToLead;
    // required = true affects only a generated schema. Without validation the three string fields
    // may still be null after unmarshalling.
    @XmlElement(required = true)
    protected String sharedGroups;
    @XmlElement(required = true)
    protected String sharedUsers;
    @XmlElement(required = true)
    protected String sharedRoles;

    public boolean isSharedToEveryone() {
        return sharedToEveryone;
    }

    public void setSharedToEveryone(boolean value) {
        this.sharedToEveryone = value;
    }

    public boolean isSharedToLead() {
        return sharedToLead;
    }

    public void setSharedToLead(boolean value) {
        this.sharedToLead = value;
    }

    public String getSharedGroups() {
        return sharedGroups;
    }

    public void setSharedGroups(String value) {
        this.sharedGroups = value;
    }

    public String getSharedUsers() {
        return sharedUsers;
    }

    public void setSharedUsers(String value) {
        this.sharedUsers = value;
    }

    public String getSharedRoles() {
        return sharedRoles;
    }

    public void setSharedRoles(String value) {
        this.sharedRoles = value;
    }
}
