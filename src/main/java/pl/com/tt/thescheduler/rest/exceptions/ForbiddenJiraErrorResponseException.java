/*
 * Wraps validation errors in an exception whose HTTP 403 response carries them as the JSON body
 * built by the parent class.
 */
package pl.com.tt.thescheduler.rest.exceptions;

import com.atlassian.jira.util.ErrorCollection;

import javax.ws.rs.core.Response;

public class ForbiddenJiraErrorResponseException extends JiraErrorResponseException {
    public ForbiddenJiraErrorResponseException(ErrorCollection validationErrors) {
        super(Response.Status.FORBIDDEN, validationErrors);
    }
}
