package pl.com.tt.thescheduler.model.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Representation of job fire event consisting of all data in the database
 */
@Preload
@Table("FIRE_HISTORY_V3")
public interface FireHistoryEntryEntity extends Entity {

	String ID_COLUMN = "ID";
	String ISSUE_ID_COLUMN = "ISSUE_ID";
	String FIRED_BY_COLUMN = "FIRED_BY";
	String FIRED_AT_COLUMN = "FIRED_AT";
	String EXECUTION_TYPE_COLUMN = "EXECUTION_TYPE";
	String EXECUTION_RESULT_COLUMN = "EXECUTION_RESULT";
	String TRANSITION_SOURCE_ISSUE_ID_COLUMN = "TRANSITION_SOURCE_ISSUE_ID";
	/**
	 * The ERROR_MESSAGE and ERROR_STACKTRACE constants break the _COLUMN naming used by the other
	 * constants but still hold column names.
	 */
	String ERROR_MESSAGE = "ERROR_MESSAGE";
	String ERROR_STACKTRACE = "ERROR_STACKTRACE";
	String PROJECT_ID_COLUMN = "PROJECT_ID";
	String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";

	/**
	 * Nullable: an entry can record a run that affected no single issue.
	 */
	Long getIssueId();

	void setIssueId(Long issueId);

	@NotNull
	String getFiredBy();

	void setFiredBy(String firedBy);

	@NotNull
	Timestamp getFiredAt();

	void setFiredAt(Timestamp firedAt);

	/**
	 * Type of job execution
	 */
	enum ExecutionType {
		/**
		 * Type of execution started from playground
		 */
		MANUAL,
		/**
		 * Type of execution initiated by job trigger
		 */
		SCHEDULED,
		/**
		 * Type of execution related to workflow transition event
		 */
		WORKFLOW
	}

	@NotNull
	ExecutionType getExecutionType();

	void setExecutionType(ExecutionType executionType);

	/**
	 * Result of job execution
	 */
	enum ExecutionResult {
		/**
		 * One or more issue has been created
		 */
		CREATE_ISSUE,
		/**
		 * Some issue(s) priority has been modified
		 */
		INCREASE_PRIORITY,
		/**
		 * Type of fire event executed on calendar day-off
		 */
		CALENDAR_DAY_OFF,
		/**
		 * Job execution has been skipped because job was disabled
		 */
		SKIPPED,
		/**
		 * Issue creation failed
		 */
		FAILED,
		/**
		 * TTS instance HealthCheck was not successful
		 */
		NOT_AVAILABLE,
		/**
		 * Job execution has ended but none issues were affected
		 */
		NONE
	}

	@NotNull
	ExecutionResult getExecutionResult();

	void setExecutionResult(ExecutionResult executionResult);

	/**
	 * Set only for WORKFLOW runs in the sense of the enum docs; other types may leave it null.
	 */
	Long getTransitionSourceIssueId();

	void setTransitionSourceIssueId(Long transitionSourceIssueId);

	/**
	 * Length -1 maps to an unlimited text column, so long messages and stack traces are not cut
	 * off.
	 */
	@StringLength(-1)
	String getErrorMessage();

	void setErrorMessage(String errorMessage);

	@StringLength(-1)
	String getErrorStacktrace();

	void setErrorStacktrace(String errorStacktrace);

	@NotNull
	Long getProjectId();

	void setProjectId(Long projectId);

	/**
	 * Integer, not Long, to match the Entity id type of ScheduledJobEntity; null when no job is
	 * linked.
	 */
	Integer getScheduledJobId();

	void setScheduledJobId(Integer scheduledJobId);

	/**
	 * Holds every CreatedIssueEntity whose foreign key points at this entry.
	 */
	@OneToMany
	CreatedIssueEntity[] getCreatedIssueEntities();

}
