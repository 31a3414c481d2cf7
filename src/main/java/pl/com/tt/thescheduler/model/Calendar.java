/*
 * Holds a calendar's id, name, type, owning project and list of dates, created through the Lombok
 * builder, while the private constructor's named properties let bean-aware deserializers map
 * values to arguments.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.CalendarEntity;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties({"id", "name", "calendarType","projectId","calendarDateList"})))
public class Calendar {

    private Integer id;
    private String name;
    private CalendarEntity.CalendarType calendarType;
    private Long projectId;
    private List<CalendarDate> calendarDateList;
}
