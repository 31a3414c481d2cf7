/*
 * Immutable description of one issue's status change: project, issue and issue-type identifiers
 * plus source and target status IDs.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class WorkflowTransition {

    private final Long projectId;
    private final Long issueId;
    private final String issueKey;
    private final String issueTypeId;
    private final String sourceStatusId;
    private final String targetStatusId;

    @ConstructorProperties({"projectId", "issueId", "issueKey", "issueTypeId", "sourceStatusId", "targetStatusId"})
    WorkflowTransition(Long projectId, Long issueId, String issueKey, String issueTypeId, String sourceStatusId, String targetStatusId) {
        this.projectId = projectId;
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.issueTypeId = issueTypeId;
        this.sourceStatusId = sourceStatusId;
        this.targetStatusId = targetStatusId;
    }
}
