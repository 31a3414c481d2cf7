/*
 * Holds a bulk clone request; Lombok adds a no-argument constructor for Jackson and one taking all
 * six fields in declaration order.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Request bean for bulk clone</p>
 *
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@AllArgsConstructor
public class BulkCloneRequestBean {
	private List<Integer> scheduledIssuesIds;
	private String prefix;
	private String description;
	private String cloneProjectKey;
	private String prefixForDescription;
	/**
	 * Boxed, so it may be null.
	 */
	private Boolean isContainsPrefixForDesc;
}
