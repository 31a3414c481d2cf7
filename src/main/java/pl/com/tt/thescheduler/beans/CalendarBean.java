package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Calendar domain bean</p>
 */
@Data
@JsonAutoDetect
public class CalendarBean {
    /**
     * Absent from a create request, where the server assigns it; a rename request sends it to pick
     * the calendar.
     */
    private Integer id;
    private String name;
    /**
     * Name of a CalendarEntity.CalendarType constant (GLOBAL or PROJECT).
     */
    private String calendarType;
    /**
     * Null for a global calendar.
     */
    private Long projectId;
    /**
     * May be null in a request body; it is then read as an empty list.
     */
    private List<CalendarDateBean> calendarDates;
}
