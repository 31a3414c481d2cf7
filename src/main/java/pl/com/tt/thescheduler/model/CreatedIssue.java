/*
 * Pairs a record id with an issue id, either built directly or copied from a stored entity.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.CreatedIssueEntity;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties({"id", "issueId"})))
public class CreatedIssue {

    private Integer id;
    private Long issueId;

    // Lombok's @NonNull makes a null entity throw NullPointerException before any field is read,
    // and the entity's ID becomes this id.
    public CreatedIssue(@NonNull CreatedIssueEntity createdIssueEntity) {
        this.id = createdIssueEntity.getID();
        this.issueId = createdIssueEntity.getIssueId();
    }
}
