package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Request bean with the user's list columns</p>
 */
@Data
@JsonAutoDetect
public class UserPropertiesBean {
    /**
     * A List, so the columns keep the order they are sent in.
     */
    private List<String> columns;
}
