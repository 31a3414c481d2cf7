package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>User a scheduled issue is shared with</p>
 * Only the key is read back from a request; name and displayName are for display.
 */
@Data
@JsonAutoDetect
public class SharedUserBean {
    /**
     * Jira user key, which can differ from the login name held in name.
     */
    private String key;
    private String name;
    private String displayName;
}
