package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Calendars and default calendar domain bean</p>
 */
@Data
@JsonAutoDetect
public class CalendarListBean {
	/**
	 * Both fields start as null and stay so until a setter is called.
	 */
	private CalendarBean defaultCalendar;
	private List<CalendarBean> calendars;
}
