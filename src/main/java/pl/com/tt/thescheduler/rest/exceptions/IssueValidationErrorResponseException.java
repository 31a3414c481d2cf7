/*
 * Turns a list of per-field issue validation results into an exception carrying an HTTP 400
 * response, for throwing from REST code.
 */
package pl.com.tt.thescheduler.rest.exceptions;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import pl.com.tt.thescheduler.beans.IssueFieldBean;

public class IssueValidationErrorResponseException extends WebApplicationException {

	public IssueValidationErrorResponseException(List<IssueFieldBean> fieldBeanList) {
		// The list itself becomes the response entity, so its output format is left to whatever
		// JAX-RS entity provider serializes it.
		super(Response.status(Response.Status.BAD_REQUEST).entity(fieldBeanList).build());
	}
}
