package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, and propOrder fixes the order of the child elements: fieldName,
 * then fieldClassName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fieldName", "fieldClassName" })
@XmlRootElement(name = "FieldElement")
public class FieldElement {

    // No name is given, so the element name is the field name, fieldName. This matches the
    // fieldName QName in ObjectFactory.
    @XmlElement(required = true)
    protected String fieldName;

    // The element name is fieldClassName. A required element still unmarshals to null if it is
    // absent, because JAXB does not validate without a schema.
    @XmlElement(required = true)
    protected String fieldClassName;

    /**
     * Gets the value of the fieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the fieldClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldClassName() {
        return fieldClassName;
    }

    /**
     * Sets the value of the fieldClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldClassName(String value) {
        this.fieldClassName = value;
    }

}
