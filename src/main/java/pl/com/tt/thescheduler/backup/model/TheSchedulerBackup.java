/*
 * Root of the backup XML document. It pairs a BackupInformation header with an optional
 * TheSchedulerData body, always written in that order.
 */
package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "TheSchedulerBackup")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "backupInformation",
    "theSchedulerData"
})
public class TheSchedulerBackup {

    // Marked required for the schema; nothing here enforces it at runtime, so it may still be null
    // after unmarshalling.
    @XmlElement(name = "BackupInformation", required = true)
    protected BackupInformation backupInformation;
    // Has no required flag, so a backup whose TheSchedulerData is missing unmarshals with this
    // field null.
    @XmlElement(name = "TheSchedulerData")
    protected TheSchedulerData theSchedulerData;

    public BackupInformation getBackupInformation() {
        return backupInformation;
    }

    public void setBackupInformation(BackupInformation value) {
        this.backupInformation = value;
    }

    public TheSchedulerData getTheSchedulerData() {
        return theSchedulerData;
    }

    public void setTheSchedulerData(TheSchedulerData value) {
        this.theSchedulerData = value;
    }
}
