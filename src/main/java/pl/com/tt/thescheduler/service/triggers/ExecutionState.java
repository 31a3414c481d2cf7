package pl.com.tt.thescheduler.service.triggers;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ExecutionState implements Comparable<ExecutionState> {
    private ScheduleState scheduleState;
    private Timestamp timestamp;

    @Override
    public int compareTo(ExecutionState other) {

        // Expired states always sort last, then states with no timestamp, then the rest by
        // earliest timestamp. When both are expired, they compare equal.
        if (scheduleState.equals(ScheduleState.EXPIRED)) {
            return other.scheduleState.equals(ScheduleState.EXPIRED) ? 0 : 1;
        }
        if (other.scheduleState.equals(ScheduleState.EXPIRED)) {
            return -1;
        }

        if(timestamp == null) {
            return other.timestamp == null ? 0 : 1;
        }
        if(other.timestamp == null) {
            return -1;
        }

        return timestamp.compareTo(other.timestamp);

    }
}
