package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, not the getters, so renaming a field also changes what is bound
 * to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "jiraVersion", "pluginVersion", "backupVersion", "backupCreator", "backupTime", "exportType", "selectedProjects", "skipDisabled",
		"disabledAmount", "skipInvalid", "invalidAmount"})
@XmlRootElement(name = "BackupInformation")
public class BackupInformation {
	
	// The element names here start with a capital letter, unlike the other model classes. They
	// must match the matching QNames in ObjectFactory, or an existing backup file will not bind.
	@XmlElement(name = "JiraVersion", required = true)
	protected String jiraVersion;
	@XmlElement(name = "PluginVersion", required = true)
	protected String pluginVersion;
	@XmlElement(name = "BackupVersion", required = true)
	protected String backupVersion;
	@XmlElement(name = "BackupCreator", required = true)
	protected String backupCreator;
	@XmlElement(name = "BackupTime", required = true)
	protected String backupTime;
	@XmlElement(name = "ExportType", required = true)
	protected String exportType;
	// This element is optional. When it is absent the field stays null, so readers must handle a
	// null value.
	@XmlElement(name = "SelectedProjects")
	protected String selectedProjects;
	// This is a primitive boolean, so an absent element reads as false. It cannot be told apart
	// from an explicit false.
	@XmlElement(name = "SkipDisabled")
	protected boolean skipDisabled;
	// This is a boxed Integer, so an absent element leaves it null rather than 0. Callers must not
	// unbox it without checking.
	@XmlElement(name = "DisabledAmount")
	protected Integer disabledAmount;
	// Like skipDisabled, an absent element reads as false.
	@XmlElement(name = "SkipInvalid")
	protected boolean skipInvalid;
	// This stays null when the element is missing. Check for null before doing arithmetic with it.
	@XmlElement(name = "InvalidAmount")
	protected Integer invalidAmount;

	/**
	 * Gets the value of the jiraVersion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getJiraVersion() {
		return jiraVersion;
	}

	/**
	 * Sets the value of the jiraVersion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setJiraVersion(String value) {
		this.jiraVersion = value;
	}

	/**
	 * Gets the value of the pluginVersion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPluginVersion() {
		return pluginVersion;
	}

	/**
	 * Sets the value of the pluginVersion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPluginVersion(String value) {
		this.pluginVersion = value;
	}

	/**
	 * Gets the value of the backupVersion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBackupVersion() {
		return backupVersion;
	}

	/**
	 * Sets the value of the backupVersion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBackupVersion(String value) {
		this.backupVersion = value;
	}

	/**
	 * Gets the value of the backupCreator property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBackupCreator() {
		return backupCreator;
	}

	/**
	 * Sets the value of the backupCreator property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBackupCreator(String value) {
		this.backupCreator = value;
	}

	/**
	 * Gets the value of the backupTime property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBackupTime() {
		return backupTime;
	}

	/**
	 * Sets the value of the backupTime property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBackupTime(String value) {
		this.backupTime = value;
	}

	/**
	 * Gets the value of the exportType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getExportType() {
		return exportType;
	}

	/**
	 * Sets the value of the exportType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setExportType(String value) {
		this.exportType = value;
	}

	/**
	 * Gets the value of the selectedProjects property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSelectedProjects() {
		return selectedProjects;
	}

	/**
	 * Sets the value of the selectedProjects property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSelectedProjects(String value) {
		this.selectedProjects = value;
	}

	/**
	 * Gets the value of the skipDisabled property.
	 * 
	 */
	public boolean isSkipDisabled() {
		return skipDisabled;
	}

	/**
	 * Sets the value of the skipDisabled property.
	 * 
	 */
	public void setSkipDisabled(boolean value) {
		this.skipDisabled = value;
	}

	/**
	 * Gets the value of the disabledAmount property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getDisabledAmount() {
		return disabledAmount;
	}

	/**
	 * Sets the value of the disabledAmount property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setDisabledAmount(Integer value) {
		this.disabledAmount = value;
	}

	/**
	 * Gets the value of the skipInvalid property.
	 * 
	 */
	public boolean isSkipInvalid() {
		return skipInvalid;
	}

	/**
	 * Sets the value of the skipInvalid property.
	 * 
	 */
	public void setSkipInvalid(boolean value) {
		this.skipInvalid = value;
	}

	/**
	 * Gets the value of the invalidAmount property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getInvalidAmount() {
		return invalidAmount;
	}

	/**
	 * Sets the value of the invalidAmount property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setInvalidAmount(Integer value) {
		this.invalidAmount = value;
	}

}
