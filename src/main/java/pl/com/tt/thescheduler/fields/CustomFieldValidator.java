/*
 * Tells whether a field id matches customfield_ plus digits as a whole string, e.g.
 * customfield_10010.
 */
package pl.com.tt.thescheduler.fields;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldValidator {

    private static final String CUSTOM_FIELD_ID_PATTERN = "customfield_\\d+";

    public boolean isCustomField(String fieldId) {
        return fieldId.matches(CUSTOM_FIELD_ID_PATTERN);
    }
}
