/*
 * Pairs a trigger validation result with upcoming fire times grouped under string keys; Lombok
 * supplies the accessors and a no-argument constructor.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonAutoDetect
public class TriggerValidationResultWithFutureFiresBean {

    private TriggerValidationResultBean triggerValidationResultBean;
    private Map<String, List<TriggerFutureFireTimeBean>> futureFireTimesBeans;
}
