/* Host stand-in: a custom field type known only by its module key (date, date-time, text, sprint before the agile add-on). */
package host.issues;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/**
 * Carries only its key; host types also convert and validate values.
 */
public class HostCustomFieldType implements CustomFieldType {
    private final String key;

    public HostCustomFieldType(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
