/*
 * Lifecycle states a trigger handler reports for a trigger.
 */
package pl.com.tt.thescheduler.service.triggers;

public enum ScheduleState {
    ACTIVE,
    INACTIVE,
    INVALID,
    EXPIRED,
    PENDING,
    CALENDAR_DAY_OFF,
    SKIPPING;
}
