/*
 * Holds a bulk state-change request, with Lombok accessors and a no-argument constructor for
 * Jackson.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Request bean for bulk change state</p>
 *
 */
@NoArgsConstructor
@Data
@JsonAutoDetect
public class BulkChangeStateRequestBean {
	private List<Integer> scheduledIssuesIds;
	/**
	 * Boxed, so null when unset.
	 */
	private Boolean disable;
	private String projectKey;
}
