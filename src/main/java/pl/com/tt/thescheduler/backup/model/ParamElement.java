package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly. The order is paramName, then paramValue.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "paramName", "paramValue" })
@XmlRootElement(name = "ParamElement")
public class ParamElement {

	// Required is not enforced without schema validation. A missing name still unmarshals as null.
	@XmlElement(required = true)
	protected String paramName;
	
	// The value is held as text, whatever type the parameter has.
	@XmlElement(required = true)
	protected String paramValue;

	/**
	 * Gets the value of the paramName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getParamName() {
		return paramName;
	}

	/**
	 * Sets the value of the paramName property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setParamName(String value) {
		this.paramName = value;
	}

	/**
	 * Gets the value of the paramValue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getParamValue() {
		return paramValue;
	}

	/**
	 * Sets the value of the paramValue property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setParamValue(String value) {
		this.paramValue = value;
	}

}
