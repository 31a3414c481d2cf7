/*
 * Wraps errors in an exception whose HTTP 500 response carries them as the JSON body built by the
 * parent class.
 */
package pl.com.tt.thescheduler.rest.exceptions;

import com.atlassian.jira.util.ErrorCollection;

import javax.ws.rs.core.Response;

public class InternalServerErrorResponseException extends JiraErrorResponseException {
    public InternalServerErrorResponseException(ErrorCollection validationErrors) {
        super(Response.Status.INTERNAL_SERVER_ERROR, validationErrors);
    }
}
