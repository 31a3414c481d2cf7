/*
 * Wraps a single HTML string for the cron field for JSON output; @ConstructorProperties names the
 * constructor argument so bean-aware tools can rebuild it from the fieldHtml property.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * DTO holding HTML with cronField.
 */
@JsonAutoDetect
public class CronWebComponentBean {
    private String fieldHtml;

    @ConstructorProperties({ "fieldHtml" })
    public CronWebComponentBean(String fieldHtml) {
        this.fieldHtml = fieldHtml;
    }

    public String getFieldHtml() {
        return fieldHtml;
    }

    public void setFieldHtml(String fieldHtml) {
        this.fieldHtml = fieldHtml;
    }
}
