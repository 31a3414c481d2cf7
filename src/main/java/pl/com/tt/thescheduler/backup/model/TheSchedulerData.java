/*
 * Wraps the repeated ScheduledIssueElement entries of a backup, with no other content.
 */
package pl.com.tt.thescheduler.backup.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "TheSchedulerData")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "scheduledIssueElement"
})
public class TheSchedulerData {

    @XmlElement(name = "ScheduledIssueElement", required = true)
    protected List<ScheduledIssueElement> scheduledIssueElement;

    // Creates the list lazily and returns it live, so it is never null. A document with no entries
    // yields an empty list, and entries are added through the returned list.
    public List<ScheduledIssueElement> getScheduledIssueElement() {
        if (scheduledIssueElement == null) {
            scheduledIssueElement = new ArrayList<ScheduledIssueElement>();
        }
        return this.scheduledIssueElement;
    }
}
