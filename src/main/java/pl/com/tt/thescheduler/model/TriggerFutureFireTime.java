/*
 * Pairs a computed fire time with its trigger and adds a settable flag marking that occurrence as
 * cancelled by a calendar.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode
public class TriggerFutureFireTime {

    private final Timestamp fireTime;
    private final Trigger trigger;
    @Setter
    private boolean cancelledByCalendar = false;

    @ConstructorProperties({"fireTime", "trigger"})
    public TriggerFutureFireTime(Timestamp fireTime, Trigger trigger) {
        this.fireTime = fireTime;
        this.trigger = trigger;
    }
}
