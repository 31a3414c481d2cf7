/*
 * Carries one scheduled issue's clone name, description and project as a Jackson-mappable Lombok
 * bean.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
public class CloneDataBean {
	private int scheduledIssueId;
	private String cloneName;
	private String cloneDescription;
	private String cloneProject;
}
