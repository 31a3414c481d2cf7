package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;
import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One day off in a calendar. The entity stores the date as a formatted string; here it is a
 * LocalDate. The id stays null for dates not yet persisted (e.g. imported events). Other code builds
 * instances through the builder.
 */
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties({"id", "description", "date"})))
public class CalendarDate {

    private Integer id;
    private String description;
    // A LocalDate has no zone, so a day off matches by the calendar day in whatever zone the
    // caller uses.
    private LocalDate date;
}
