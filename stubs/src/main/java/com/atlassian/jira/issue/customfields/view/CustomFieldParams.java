/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.Set;

/** A custom field's request values, grouped by key (the null key holds the plain values). */
public interface CustomFieldParams {
    CustomField getCustomField();

    Set<String> getAllKeys();

    Collection<String> getValuesForKey(String key);
}
