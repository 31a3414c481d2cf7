package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Jira project reference domain bean</p>
 * Equality covers all fields, so a set of these holds each project once.
 */
@Data
@JsonAutoDetect
public class ProjectBean {
    /**
     * The same id with a different name or avatar still counts as unequal.
     */
    private Long id;
    private String key;
    private String name;
    private String avatar;
}
