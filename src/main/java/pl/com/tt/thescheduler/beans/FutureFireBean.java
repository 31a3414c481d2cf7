/*
 * Flat data holder pairing one scheduled job execution with issue details; Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString that Jackson uses.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class FutureFireBean {
    private Integer scheduledJobId;
    private String scheduledJobName;
    private String projectKey;
    private String issueTypeName;
    private String issueTypeIcon;
    private String issueSummary;
    private String issueDescription;
    private String priorityName;
    private String assigneeDisplayName;
    private String reporterDisplayName;
    private String executionTimeString;
    /**
     * Set independently of the string form above; nothing here keeps the two in step.
     */
    private Timestamp executionTimestamp;
    private String executionType;
    private String executionResult;
    private boolean userHasAccess;
    private String dueDate;
}
