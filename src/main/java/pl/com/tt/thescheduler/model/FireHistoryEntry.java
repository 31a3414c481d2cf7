/*
 * Holds one record of a scheduled job firing: which issue, who fired it and when, how it ran and
 * ended, any error text, and the issues it created. It is built either through the builder or by
 * copying every column from a stored entity, where each stored created-issue entity becomes a
 * CreatedIssue.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties(
        {"id", "issueId", "firedBy", "firedAt", "executionType", "executionResult", "transitionSourceIssueId",
                "errorMessage", "errorStacktrace", "scheduledJobId", "projectId", "createdIssues"})))
public class FireHistoryEntry {

    private Integer id;
    private Long issueId;
    private String firedBy;
    private Timestamp firedAt;
    private FireHistoryEntryEntity.ExecutionType executionType;
    private FireHistoryEntryEntity.ExecutionResult executionResult;
    private Long transitionSourceIssueId;
    private String errorMessage;
    private String errorStacktrace;
    private Integer scheduledJobId;
    private Long projectId;
    private List<CreatedIssue> createdIssues;

    // A null entity leaves every field null, createdIssues included, instead of throwing.
    public FireHistoryEntry(FireHistoryEntryEntity entity) {
        if (entity != null) {
            id = entity.getID();
            issueId = entity.getIssueId();
            firedBy = entity.getFiredBy();
            firedAt = entity.getFiredAt();
            executionType = entity.getExecutionType();
            executionResult = entity.getExecutionResult();
            transitionSourceIssueId = entity.getTransitionSourceIssueId();
            errorMessage = entity.getErrorMessage();
            errorStacktrace = entity.getErrorStacktrace();
            scheduledJobId = entity.getScheduledJobId();
            projectId = entity.getProjectId();
            // Arrays.stream needs a non-null array, and every element must be non-null because the
            // CreatedIssue constructor rejects null, while an empty array gives an empty list.
            createdIssues =
                    Arrays.stream(entity.getCreatedIssueEntities()).map(CreatedIssue::new).collect(Collectors.toList());
        }
    }
}
