/*
 * Collects upcoming trigger fire times per scheduled job, with a count and an over-the-limit flag.
 */
package pl.com.tt.thescheduler.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FutureFireTimes {
    Map<ScheduledJob, List<TriggerFutureFireTime>> fires;
    boolean overTheLimit;
    int count;
}
