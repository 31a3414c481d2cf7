/*
 * Carries one project's identity, avatar URL and scheduling counts as a JSON-detected Lombok @Data
 * bean.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
public class ProjectStatisticsBean {

	private String projectId;

	private String projectName;

	private String projectKey;

	private String projectCategoryName;

	private int scheduledIssuesAmount;

	private int issuesCreatedBySchedulerAmount;

	private int subtasksOfSICreatedAmount;

	/**
	 * A long, unlike the int counters above.
	 */
	private long numberOfIssues;

	/**
	 * Nothing here derives this from the counts, so it holds whatever the caller sets.
	 */
	private double percentageOfSIs;

	private String avatarURL;

}
