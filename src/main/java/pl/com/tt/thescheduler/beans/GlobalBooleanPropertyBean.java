/*
 * Pairs a global flag's value with whether it may be edited; both default to false.
 */
package pl.com.tt.thescheduler.beans;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class GlobalBooleanPropertyBean {
    private boolean value;
    private boolean editable;
}
