/*
 * Describes a created Jira issue as a Jackson-mappable Lombok bean: id, key and summary plus type
 * and status display fields.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
* <p>
* Jira issue created reference domain bean
* </p>
*/
@Data
@JsonAutoDetect
public class CreatedIssueBean {
	private Long issueId;
	private String issueKey;
	private String issueSummary;
	private String issueTypeId;
	private String issueTypeName;
	private String issueTypeIcon;
	private String issueStatusName;
	private String issueStatusColor;
}
