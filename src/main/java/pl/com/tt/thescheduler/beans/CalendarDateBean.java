package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Calendar day off domain bean</p>
 */
@Data
@JsonAutoDetect
public class CalendarDateBean {
    /**
     * An edit request sends this id alongside the same id in its path.
     */
    private Integer id;
    private String description;
    /**
     * The day as text in the calendar date format (yyyy-MM-dd).
     */
    private String date;
}
