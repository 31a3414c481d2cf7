/*
 * Groups how an execution was triggered, when it ran and which Jira user performed it, with
 * package-private fields and a package-visible constructor whose named properties let bean-aware
 * deserializers call it.
 */
package pl.com.tt.thescheduler.model;

import com.atlassian.jira.user.ApplicationUser;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"executionType", "executionTimestamp", "performer"})))
public class ExecutionData {
    FireHistoryEntryEntity.ExecutionType executionType;
    Timestamp executionTimestamp;
    ApplicationUser performer;
}
