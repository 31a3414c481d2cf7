/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** The single-user picker type. */
public class UserCFType implements CustomFieldType {
    public static final String KEY = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";

    @Override
    public String getKey() {
        return KEY;
    }
}
