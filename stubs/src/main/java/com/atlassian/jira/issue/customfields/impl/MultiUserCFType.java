/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** The multi-user picker type. */
public class MultiUserCFType implements CustomFieldType {
    public static final String KEY = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";

    @Override
    public String getKey() {
        return KEY;
    }
}
