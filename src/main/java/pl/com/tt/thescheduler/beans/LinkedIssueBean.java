package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Element type of ScheduledIssueBean.linkedIssues</p>
 * No code sets or reads that list, so this bean has no properties yet.
 */
@Data
@JsonAutoDetect
public class LinkedIssueBean {
}
