/*
 * Carries one execution record of a scheduled job with its issue, project and user details;
 * Lombok's @Data generates getters, setters, equals, hashCode and toString, and Jackson 1.x
 * serializes it through @JsonAutoDetect.
 */
package pl.com.tt.thescheduler.beans;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class FireHistoryEntryBean {
    private Integer id;
    private String scheduledJobId;
    private String scheduledJobName;

    private String issueId;
    private String issueKey;
    private Long projectId;
    private String projectKey;
    private String projectName;
    private Long projectAvatarId;
    private String issueTypeName;
    private String issueTypeIcon;
    private String issueStatusName;
    private String issueStatusColor;
    private String issueSummary;
    /**
     * The creation time is kept both as preformatted text and as a Timestamp, each set separately.
     */
    private String createdTimeString;
    private Timestamp createdTimestamp;
    private String executionType;
    private String executionResult;
    private String firedByFullName;
    private String firedByAvatar;

    private TransitionSourceBean transitionSource;
    /**
     * Being primitive, this defaults to false until set.
     */
    private boolean userHasAccess;
    private String errorMessage;
    private String errorStacktrace;
    /**
     * Stays null, not empty, unless a list is assigned.
     */
    private List<CreatedIssueBean> createdIssues;
}
