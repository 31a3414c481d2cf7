/*
 * Wraps one export file name in a JSON-detected bean with Lombok getters and setters.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Bean to store custom export file name properties
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"projectDefaultNameExportFile"})))
@JsonAutoDetect
public class ProjectDefaultNameExportFileBean {

	// There is no no-args constructor, so every instance starts from the one-argument constructor,
	// whose parameter is named for this property.
	private String projectDefaultNameExportFile;

}
