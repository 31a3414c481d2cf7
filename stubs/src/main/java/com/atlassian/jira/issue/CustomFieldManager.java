/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {
    /** By id ("customfield_10000"); null when unknown. */
    CustomField getCustomFieldObject(String id);

    List<CustomField> getCustomFieldObjects();
}
