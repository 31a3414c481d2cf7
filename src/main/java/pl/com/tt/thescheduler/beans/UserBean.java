/*
 * Carries a Jira user's key, login name, display name, email address and avatar as a JSON bean.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Jira user domain bean</p>
 */
@Data
@JsonAutoDetect
public class UserBean {
    private String userKey;
    private String userName;
    private String userDisplayName;
    private String emailAddress;
    private String avatar;
}
