/*
 * Wraps a single clone prefix string; Lombok generates only an all-arguments constructor.
 */
package pl.com.tt.thescheduler.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
@AllArgsConstructor
public class ClonePrefixBean {
	private String clonePrefix;
}
