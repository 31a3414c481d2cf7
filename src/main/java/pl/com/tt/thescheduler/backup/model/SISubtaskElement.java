/*
 * Describes a subtask for XML backup via JAXB: the project and issue type ids, followed by
 * repeated FieldElement and ParamElement children in the propOrder sequence.
 */
package pl.com.tt.thescheduler.backup.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectId", "issueTypeId", "fieldElement", "paramElement" })
@XmlRootElement(name = "SISubtaskElement")
public class SISubtaskElement {

    // These fields carry no annotation, so FIELD access binds them under their field names; as
    // primitive longs, a missing element leaves them 0.
    protected long projectId;
    protected long issueTypeId;
	@XmlElement(name = "FieldElement")
	protected List<FieldElement> fieldElement;
	@XmlElement(name = "ParamElement")
	protected List<ParamElement> paramElement;

	/**
	 * Gets the value of the projectId property.
	 * 
	 */
	public long getProjectId() {
		return projectId;
	}

	/**
	 * Sets the value of the projectId property.
	 * 
	 */
	public void setProjectId(long value) {
		this.projectId = value;
	}
	
	/**
	 * Gets the value of the issueTypeId property.
	 * 
	 */
	public long getIssueTypeId() {
		return issueTypeId;
	}

	/**
	 * Sets the value of the issueTypeId property.
	 * 
	 */
	public void setIssueTypeId(long value) {
		this.issueTypeId = value;
	}
	
	// Creates the list on first access so callers never get null; the returned list is live, so
	// adding to it changes what gets marshalled.
	public List<FieldElement> getFieldElement() {
		if (fieldElement == null) {
			fieldElement = new ArrayList<FieldElement>();
		}
		return fieldElement;
	}

	public List<ParamElement> getParamElement() {
		if (paramElement == null) {
			paramElement = new ArrayList<ParamElement>();
		}
		return paramElement;
	}

}
