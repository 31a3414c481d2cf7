package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Issue field definition domain bean</p>
 */
@Data
@JsonAutoDetect
public class FieldBean {
    /**
     * Not carried back into the model: a Field built from this bean has no id.
     */
    private Integer id;
    private String fieldName;
    private String fieldClassName;
}
