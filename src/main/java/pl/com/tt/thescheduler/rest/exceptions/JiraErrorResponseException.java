/*
 * Converts a Jira ErrorCollection into a JSON error body and wraps it in a WebApplicationException
 * with a chosen HTTP status. The response is built once, in a static helper called from the
 * constructor, and the status-specific subclasses in this package only fix the status. General
 * messages go to an "errorMessages" array and field errors go to an "errors" object, for example
 * {"errorMessages":["m"],"errors":{"name":"empty"}}.
 */
package pl.com.tt.thescheduler.rest.exceptions;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class JiraErrorResponseException extends WebApplicationException {
    private static Response createErrorResponse(Response.Status responseStatus, ErrorCollection validationErrors) {
        try {
            final JSONObject jsonObject = new JSONObject();
            for (String message : validationErrors.getErrorMessages()) {
                // Jettison's append creates the array on first use, so with no general messages
                // the "errorMessages" key is absent from the body.
                jsonObject.append("errorMessages", message);
            }
            JSONObject errors = new JSONObject();
            for (Map.Entry<String, String> error : validationErrors.getErrors().entrySet()) {
                errors.put(error.getKey(), error.getValue());
            }
            jsonObject.put("errors", errors);
            return Response.status(responseStatus).entity(jsonObject.toString()).build();
        } catch (JSONException ex) {
            // If JSON building fails, the requested status is dropped and a 500 response is
            // returned with the exception as the entity.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex).build();
        }
    }

    public JiraErrorResponseException(Response.Status status, ErrorCollection validationErrors) {
        super(JiraErrorResponseException.createErrorResponse(status, validationErrors));
    }
}
