package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Issue field value domain bean</p>
 * A multi-valued field is sent as several beans with the same paramName.
 */
@Data
@JsonAutoDetect
public class ParamBean {
    /**
     * Not carried back into the model: a Param built from this bean has no id.
     */
    private Integer id;
    private String paramName;
    /**
     * One value per bean; a multi-valued field repeats paramName rather than joining values here.
     */
    private String paramValue;
}
