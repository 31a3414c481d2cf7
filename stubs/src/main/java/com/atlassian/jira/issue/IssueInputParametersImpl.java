/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.Map;

public class IssueInputParametersImpl implements IssueInputParameters {
    private final Map<String, String[]> actionParameters;

    public IssueInputParametersImpl() {
        this(new HashMap<>());
    }

    public IssueInputParametersImpl(Map<String, String[]> actionParameters) {
        this.actionParameters = new HashMap<>(actionParameters);
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return actionParameters;
    }
}
