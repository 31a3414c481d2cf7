/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType {
    /** The module key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:datepicker". */
    String getKey();
}
