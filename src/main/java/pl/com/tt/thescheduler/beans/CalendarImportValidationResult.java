package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>
 *	Result of validation during calendar import
 * </p>
 */
@Data
@JsonAutoDetect
public class CalendarImportValidationResult {
	private boolean isValid;
	private List<String> affectedDates;

	/**
	 * This is the only constructor, so affectedDates stays null until it is set explicitly.
	 */
	public CalendarImportValidationResult(boolean isValid) {
		this.isValid = isValid;
	}
}
