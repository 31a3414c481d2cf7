/*
 * Wraps one HTML string for a timezone field, for JSON output.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TimezoneWebComponentBean {
    private String fieldHtml;

    public String getFieldHtml() {
        return fieldHtml;
    }

    public void setFieldHtml(String fieldHtml) {
        this.fieldHtml = fieldHtml;
    }

    /**
     * This is the only constructor, so an instance always starts from a supplied string, which may
     * be null.
     */
    @ConstructorProperties("fieldHtml")
    public TimezoneWebComponentBean(String fieldHtml) {
        this.fieldHtml = fieldHtml;
    }
}
