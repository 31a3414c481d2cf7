/*
 * Groups project settings flags and default columns into a Lombok @Data bean serialised as JSON.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
public class ProjectPropertiesBean {

	/**
	 * Every boolean here defaults to false until a setter assigns it.
	 */
	private boolean hideInaccessibleSI;

	private boolean hideSIInfoInIssueDetails;

	private boolean enableWorkflowSIInCalendarDayOff;

	private boolean enableWorkflowSIInCalendarDayOffEditable;

	private boolean hideInaccessibleSIEditable;

	private boolean hideSIInfoInIssueDetailsEditable;

	/**
	 * Null until set, because nothing assigns a default list.
	 */
	private List<String> projectDefaultColumns;

}
