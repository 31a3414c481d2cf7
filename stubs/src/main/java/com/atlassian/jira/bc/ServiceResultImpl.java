/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ServiceResultImpl implements ServiceResult {
    private final ErrorCollection errorCollection;

    public ServiceResultImpl() {
        this(new SimpleErrorCollection());
    }

    public ServiceResultImpl(ErrorCollection errorCollection) {
        this.errorCollection = errorCollection != null ? errorCollection : new SimpleErrorCollection();
    }

    @Override
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
