/*
 * Wraps errors in an exception whose HTTP 404 response carries them as the JSON body built by the
 * parent class.
 */
package pl.com.tt.thescheduler.rest.exceptions;

import com.atlassian.jira.util.ErrorCollection;

import javax.ws.rs.core.Response;

public class NotFoundJiraErrorResponseException extends JiraErrorResponseException {
    public NotFoundJiraErrorResponseException(ErrorCollection validationErrors) {
        super(Response.Status.NOT_FOUND, validationErrors);
    }
}
