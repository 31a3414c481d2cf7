package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Parsed form of the project columns property, stored as {"columns":[...]}.
 */
@Data
@JsonAutoDetect
public class ProjectColumnsPropertiesBean {
    /**
     * A List, so the columns keep the order they are stored in.
     */
    private List<String> columns;
}
