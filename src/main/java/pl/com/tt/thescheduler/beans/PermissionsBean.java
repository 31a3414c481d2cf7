package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Permissions of the logged in user</p>
 * Primitive flags, so a flag that is not computed reads as false.
 */
@Data
@JsonAutoDetect
public class PermissionsBean {
    /**
     * Each flag is set on its own; none implies another in this bean.
     */
    private boolean admin;
    private boolean projectAdmin;
    private boolean owner;
}
