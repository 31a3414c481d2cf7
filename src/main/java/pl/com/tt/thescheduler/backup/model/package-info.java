/**
 * Puts this package's mapped elements into the declared namespace, with child elements qualified.
 */
@XmlSchema(namespace = "http://www.tt.com.pl", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
