package pl.com.tt.thescheduler.beans;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Result of the license check</p>
 */
@Data
@JsonAutoDetect
public class LicenseValidationBean {
    /**
     * A primitive boolean, so it reads as false when never set.
     */
    private boolean valid;
}
