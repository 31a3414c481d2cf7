/*
 * Mutable model of one scheduled job: its identity, project, calendar, audit fields, fire history,
 * triggers, sharing settings, the issue template to create and its subtask templates. Lombok
 * generates the builder, accessors and toString from the fields below.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties(
        {
                "id", "name", "description", "projectId", "disabled",
                "calendar", "createdBy", "createdAt", "modifiedBy", "modifiedAt",
                "fireCount", "previousFireTime", "triggers", "share", "scheduledIssue", "subtasks"
        }))
)
public class ScheduledJob {
    // Keep the field order in step with the @ConstructorProperties name list, because those names
    // label the generated all-args constructor's parameters by position, and reordering one
    // without the other mislabels them.
    private Integer id;
    private String name;
    private String description;
    private Long projectId;
    private Boolean disabled;
    private Calendar calendar;
    private String createdBy;
    private Timestamp createdAt;
    private String modifiedBy;
    private Timestamp modifiedAt;
    private Integer fireCount;
    private Timestamp previousFireTime;
    private List<Trigger> triggers;
    private ScheduledJobShare share;
    // Typed as the abstract base, so it may hold either a ScheduledIssue or a ScheduledSubtask.
    private AbstractScheduledIssue scheduledIssue;
    private List<SISubtask> subtasks;
}
