/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    /** Field errors, field name to message; the map is live and may be changed. */
    Map<String, String> getErrors();

    /** Messages not tied to a field; the collection is live and may be changed. */
    Collection<String> getErrorMessages();

    void addErrorCollection(ErrorCollection errors);

    boolean hasAnyErrors();
}
