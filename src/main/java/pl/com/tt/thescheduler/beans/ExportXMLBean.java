package pl.com.tt.thescheduler.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Exported scheduled issues as XML text</p>
 */
@Data
@JsonAutoDetect
@AllArgsConstructor
public class ExportXMLBean {
    /**
     * Only an all-args constructor is declared, so there is no no-arg constructor.
     */
    private String xml;
}
