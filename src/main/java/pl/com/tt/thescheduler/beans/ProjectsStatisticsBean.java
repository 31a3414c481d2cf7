/*
 * Bundles the per-project statistics beans with overall totals for JSON output.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
public class ProjectsStatisticsBean {

	private List<ProjectStatisticsBean> projects;

	/**
	 * The totals are plain fields, so nothing recomputes them from the projects list and they can
	 * disagree with it.
	 */
	private int totalScheduledIssuesAmount;

	private int totalIssuesCreatedBySchedulerAmount;

	private int totalSubtasksOfSICreatedAmount;

	private long totalNumberOfIssues;

	private double totalPercentageOfSIs;

}
