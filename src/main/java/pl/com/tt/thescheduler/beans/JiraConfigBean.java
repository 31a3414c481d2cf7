/*
 * Holds one flag carrying the global issue-linking setting, with Lombok-generated accessors and
 * constructors and Jackson auto-detection for JSON.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Bean contains JIRA global issue linking option value
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"issueLinkingEnableInJira"})))
@JsonAutoDetect
public class JiraConfigBean {

	// A primitive boolean, so it stays false when the object comes from the no-args constructor.
	private boolean issueLinkingEnableInJira;

}
