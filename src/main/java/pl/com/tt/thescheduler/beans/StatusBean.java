package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Jira issue status domain bean</p>
 * Only the id is read back from a request; name and color are for display.
 */
@Data
@JsonAutoDetect
public class StatusBean {
    /**
     * Status ids are strings here, as in the "10000" and "3" the tests send.
     */
    private String id;
    private String name;
    /**
     * Color name of the status category.
     */
    private String color;
}
