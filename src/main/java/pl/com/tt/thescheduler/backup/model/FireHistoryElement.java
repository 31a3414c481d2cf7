/*
 * Holds one firing record of a scheduled job for XML backup via JAXB: who fired it, when, which
 * action ran with what status, whether it was manual, and the job id. Instances are plain beans
 * that are filled by the unmarshaller or by setters and are read back through the getters.
 */
package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the private fields directly, so getter names such as
 * getFiredManually have no effect on the XML; propOrder fixes the order of child elements on
 * output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "issueId", "firedBy", "firedAt", "executedAction", "executedStatus", "firedManually", "scheduledJobId" })
@XmlRootElement(name = "FireHistoryElement")
public class FireHistoryElement {

	// The only element declared optional; a null issueId is simply left out when marshalling.
	@XmlElement(required = false)
	private Long issueId;
	
	@XmlElement(required = true)
	private String firedBy;
	
	@XmlElement(required = true)
	private Long firedAt;
	
	@XmlElement(required = true)
	private String executedAction;
	
	@XmlElement(required = true)
	private String executedStatus;
	
	// A primitive boolean, so it reads as false when the element is absent, unlike the
	// wrapper-typed fields, which stay null.
	@XmlElement(required = true)
	private boolean firedManually;
	
	@XmlElement(required = true)
	private Integer scheduledJobId;

	/**
	 * Gets the value of the issueId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Long }
	 *     
	 */
	public Long getIssueId() {
		return issueId;
	}

	/**
	 * Sets the value of the issueId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Long }
	 *     
	 */
	public void setIssueId(Long value) {
		this.issueId = value;
	}

	public String getFiredBy() {
		return firedBy;
	}

	public void setFiredBy(String firedBy) {
		this.firedBy = firedBy;
	}

	public Long getFiredAt() {
		return firedAt;
	}

	public void setFiredAt(Long firedAt) {
		this.firedAt = firedAt;
	}

	public String getExecutedAction() {
		return executedAction;
	}

	public void setExecutedAction(String executedAction) {
		this.executedAction = executedAction;
	}

	public String getExecutedStatus() {
		return executedStatus;
	}

	public void setExecutedStatus(String executedStatus) {
		this.executedStatus = executedStatus;
	}

	public boolean getFiredManually() {
		return firedManually;
	}

	public void setFiredManually(boolean firedManually) {
		this.firedManually = firedManually;
	}

	public Integer getScheduledJobId() {
		return scheduledJobId;
	}

	public void setScheduledJobId(Integer scheduledJobId) {
		this.scheduledJobId = scheduledJobId;
	}

}
