/*
 * REST endpoints under /scheduled-issue-subtask that list, create, edit, delete and reorder the
 * subtask definitions attached to a scheduled job, and render the input fields for one of them.
 * Each handler first takes the logged-in user and runs the validators: existence, then plugin
 * access, then job access, each against the job or the subtask. Create and edit resolve field
 * definitions for the job creator's project and the chosen issue type, and group the posted params
 * by name. They then persist through ScheduledIssueService. Move-up and move-down swap sequence
 * numbers between two neighbours in the job's sorted subtask list. Every successful response body
 * is a bean built by TheSchedulerBeanService.
 */
package pl.com.tt.thescheduler.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Builder;
import net.java.ao.ActiveObjectsException;

import pl.com.tt.thescheduler.beans.IssueFieldBean;
import pl.com.tt.thescheduler.beans.ParamBean;
import pl.com.tt.thescheduler.beans.SISubtaskBean;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.IssueField;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.rest.validators.ScheduledIssueResourceValidators;
import pl.com.tt.thescheduler.service.JiraFieldRendererService;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

@Builder
@Path("/scheduled-issue-subtask")
public class ScheduledIssueSubtaskResource {

	private final FieldScreenRendererFactory fieldScreenRendererFactory;
	private final IssueFactory issueFactory;
	private final IssueTypeManager issueTypeManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ProjectManager projectManager;
	private final UserManager userManager;

	private final JiraFieldRendererService jiraFieldRendererService;
	private final ScheduledIssueService scheduledIssueService;
	private final ScheduledJobService scheduledJobService;
	private final TheSchedulerBeanService theSchedulerBeanService;

	/**
	 * Handlers call this before any service work; the validate*Exist methods return what they
	 * looked up, so handlers use that object instead of loading it again.
	 */
	private final ScheduledIssueResourceValidators restValidators;

	// placeholder parent id so the rendered issue is treated as a subtask
	private static long DUMP_ISSUE_ID = 0L;

	public ScheduledIssueSubtaskResource(
			@ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
			@ComponentImport IssueFactory issueFactory,
			@ComponentImport IssueTypeManager issueTypeManager,
			@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
			@ComponentImport ProjectManager projectManager,
			@ComponentImport UserManager userManager,
			JiraFieldRendererService jiraFieldRendererService,
			ScheduledIssueService scheduledIssueService,
			ScheduledJobService scheduledJobService,
			TheSchedulerBeanService theSchedulerBeanService,
			ScheduledIssueResourceValidators scheduledIssueResourceValidators){

		this.fieldScreenRendererFactory = fieldScreenRendererFactory;
		this.issueFactory = issueFactory;
		this.issueTypeManager = issueTypeManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.projectManager = projectManager;
		this.userManager = userManager;
		this.jiraFieldRendererService = jiraFieldRendererService;
		this.scheduledIssueService = scheduledIssueService;
		this.scheduledJobService = scheduledJobService;
		this.theSchedulerBeanService = theSchedulerBeanService;
		this.restValidators = scheduledIssueResourceValidators;
	}

	/**
	 * Returns every subtask definition of the job named by the scheduledJobId query parameter, as
	 * a JSON list of beans.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response readScheduledIssueSubtask(
			@QueryParam("scheduledJobId") Integer scheduledJobId) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		// Existence is checked first because both permission checks need the loaded job.
		ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledJobId);
		restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
		restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

		List<SISubtaskBean> subtaskBeans = theSchedulerBeanService.getSISubtaskBeans(scheduledJob.getSubtasks(), scheduledJob);
		return Response.ok(subtaskBeans).build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createScheduledIssueSubtask(
			@QueryParam("scheduledJobId") Integer scheduledJobId,
			@QueryParam("subtaskTypeId") String subtaskTypeId,
			List<ParamBean> paramBeans) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		ScheduledJob scheduledJob = restValidators.validateScheduledJobExist(scheduledJobId);
		restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
		restValidators.validateScheduledJobAccessPermission(user, scheduledJob);
		// Beyond the permission checks, the requested subtask type and the posted params are
		// validated against the job before anything is built.
		restValidators.validateCreateSISubtask(scheduledJob, subtaskTypeId, paramBeans);

		// Field definitions are resolved as the job's creator in the job's project, not as the
		// caller, so every user editing the job sees the same field set.
		ApplicationUser creatorUser = userManager.getUserByKey(scheduledJob.getCreatedBy());
		Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
		IssueType issueType = issueTypeManager.getIssueType(subtaskTypeId);

		Map<String,Field> fieldMap = jiraFieldRendererService.getFieldDefinitions(project, issueType, creatorUser);
		// Params sharing a name end up in one list, in request order: two beans named "labels"
		// give {"labels": [p1, p2]}, and an empty body gives an empty map.
		Map<String,List<Param>> paramMap = paramBeans.stream()
				.map(theSchedulerBeanService::getParam)
				.collect(Collectors.groupingBy(Param::getParamName));

		// The null id leaves id assignment to create; Long.parseLong throws NumberFormatException
		// for a non-numeric type id unless the validator above has rejected it.
		SISubtask siSubtask = new SISubtask(null, Long.parseLong(subtaskTypeId), fieldMap, paramMap, scheduledJobId, null);

		// create returns a more general type, so the result is cast back to SISubtask before it is
		// turned into a bean.
		siSubtask = (SISubtask) scheduledIssueService.create(siSubtask, null);
		SISubtaskBean siSubtaskBean = theSchedulerBeanService.getSISubtaskBean(siSubtask, scheduledJob);
		return Response.ok(siSubtaskBean).build();
	}

	@PUT
	@Path("/{scheduledIssueSubtaskId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response editScheduledIssueSubtask(
			@PathParam("scheduledIssueSubtaskId") Integer scheduledIssueSubtaskId,
			@QueryParam("subtaskTypeId") String subtaskTypeId,
			List<ParamBean> paramBeans) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		// The owning job is found through the stored subtask's parent, not through a request
		// parameter, so a subtask can only be edited within its own job.
		SISubtask siSubtask = restValidators.validateSISubtaskExist(scheduledIssueSubtaskId);
		ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());
		restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
		restValidators.validateScheduledJobAccessPermission(user, scheduledJob);
		// The new type and params are checked with the same rules as on create.
		restValidators.validateCreateSISubtask(scheduledJob, subtaskTypeId, paramBeans);

		ApplicationUser creatorUser = userManager.getUserByKey(scheduledJob.getCreatedBy());
		Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
		IssueType issueType = issueTypeManager.getIssueType(subtaskTypeId);

		Map<String,Field> fieldMap = jiraFieldRendererService.getFieldDefinitions(project, issueType, creatorUser);
		Map<String,List<Param>> paramMap = paramBeans.stream()
				.map(theSchedulerBeanService::getParam)
				.collect(Collectors.groupingBy(Param::getParamName));

		// Type, fields and params are all replaced, not merged, so a param missing from the
		// request is gone after the update.
		siSubtask.setIssueTypeId(Long.parseLong(issueType.getId()));
		siSubtask.setFields(fieldMap);
		siSubtask.setParams(paramMap);

		siSubtask = (SISubtask) scheduledIssueService.update(siSubtask);
		SISubtaskBean siSubtaskBean = theSchedulerBeanService.getSISubtaskBean(siSubtask, scheduledJob);
		return Response.ok(siSubtaskBean).build();
	}

	@DELETE
	@Path("/{scheduledIssueSubtaskId}")
	public Response deleteScheduledIssueSubtask(
			@PathParam("scheduledIssueSubtaskId") Integer scheduledIssueSubtaskId) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		SISubtask siSubtask = restValidators.validateSISubtaskExist(scheduledIssueSubtaskId);
		// Unlike edit, these checks take the subtask itself rather than a loaded job.
		restValidators.validatePluginAccessPermissionForSISubtask(user, siSubtask);
		restValidators.validateSchedudledJobAccessPermissionForSISubtask(user, siSubtask);

		try {
			scheduledIssueService.delete(siSubtask);
		} catch (ActiveObjectsException aoe) {
			// A persistence failure on delete is answered with 404 and the exception as the body;
			// success gives 204 with no body.
			return Response.status(Response.Status.NOT_FOUND).entity(aoe).build();
		}

		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@POST
	@Path("/move-up/{scheduledIssueSubtaskId}")
	public Response moveUpScheduledIssueSubtask(
			@PathParam("scheduledIssueSubtaskId") Integer scheduledIssueSubtaskId) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		SISubtask siSubtask = restValidators.validateSISubtaskExist(scheduledIssueSubtaskId);
		restValidators.validatePluginAccessPermissionForSISubtask(user, siSubtask);
		restValidators.validateSchedudledJobAccessPermissionForSISubtask(user, siSubtask);

		// This runs on the parent job before the job is read, so the sequences swapped below are
		// the ones that call leaves.
		scheduledIssueService.fixSISubtaskSequence(siSubtask.getParentSI());
		ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());

		List<SISubtask> subtasks = scheduledJob.getSubtasks();
		// The index search and the neighbour choice depend on this order; SISubtask's natural
		// ordering decides which subtask counts as "above".
		Collections.sort(subtasks);

		// Linear search by id; the index stays -1 if the subtask is not in the job's list.
		int subtaskIndex = -1;
		for (int i = 0; i < subtasks.size(); i++) {
			if (subtasks.get(i).getId().equals(scheduledIssueSubtaskId)) {
				subtaskIndex = i;
				break;
			}
		}
		// The first subtask (index 0) has nothing above it, so moving it up, or moving an id that
		// was not found, returns 412 with no body.
		if (subtaskIndex == -1 || subtaskIndex <= 0) {
			return Response.status(Response.Status.PRECONDITION_FAILED).build();
		}

		SISubtask currentSubtask =  subtasks.get(subtaskIndex);
		SISubtask otherSubtask = subtasks.get(subtaskIndex -1);

		// Only the two sequence numbers are exchanged: current 3 and previous 2 become current 2
		// and previous 3.
		int tempSequence = currentSubtask.getSequence();
		currentSubtask.setSequence(otherSubtask.getSequence());
		otherSubtask.setSequence(tempSequence);

		// Each subtask is saved with its own update call, so if the second call fails the first
		// change stays.
		scheduledIssueService.update(currentSubtask);
		scheduledIssueService.update(otherSubtask);

		// The list is not re-sorted after the swap here, so the two swapped items are passed in
		// their pre-swap positions.
		List<SISubtaskBean> siSubtaskBeans = theSchedulerBeanService.getSISubtaskBeans(subtasks, scheduledJob);

		return Response.ok(siSubtaskBeans).build();
	}

	@POST
	@Path("/move-down/{scheduledIssueSubtaskId}")
	public Response moveDownScheduledIssueSubtask(
			@PathParam("scheduledIssueSubtaskId") Integer scheduledIssueSubtaskId) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		SISubtask siSubtask = restValidators.validateSISubtaskExist(scheduledIssueSubtaskId);
		restValidators.validatePluginAccessPermissionForSISubtask(user, siSubtask);
		restValidators.validateSchedudledJobAccessPermissionForSISubtask(user, siSubtask);

		scheduledIssueService.fixSISubtaskSequence(siSubtask.getParentSI());
		ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());

		List<SISubtask> subtasks = scheduledJob.getSubtasks();
		Collections.sort(subtasks);

		int subtaskIndex = -1;
		for (int i = 0; i < subtasks.size(); i++) {
			if (subtasks.get(i).getId().equals(scheduledIssueSubtaskId)) {
				subtaskIndex = i;
				break;
			}
		}
		// The last subtask cannot move down: with 3 subtasks, index 2 meets 2 >= 3 - 1 and returns
		// 412.
		if (subtaskIndex == -1 || subtaskIndex >= subtasks.size() -1) {
			return Response.status(Response.Status.PRECONDITION_FAILED).build();
		}

		SISubtask currentSubtask = subtasks.get(subtaskIndex);
		SISubtask otherSubtask = subtasks.get(subtaskIndex + 1);

		// Same sequence exchange as move-up, with the next subtask instead of the previous one.
		int tempSequence = currentSubtask.getSequence();
		currentSubtask.setSequence(otherSubtask.getSequence());
		otherSubtask.setSequence(tempSequence);

		scheduledIssueService.update(currentSubtask);
		scheduledIssueService.update(otherSubtask);

		List<SISubtaskBean> siSubtaskBeans = theSchedulerBeanService.getSISubtaskBeans(subtasks, scheduledJob);

		return Response.ok(siSubtaskBeans).build();
	}

	@GET
	@Path("/{scheduledIssueSubtaskId}/issue-fields")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIssueFields(
			@PathParam("scheduledIssueSubtaskId") Integer scheduledIssueSubtaskId,
			@QueryParam("issueTypeId") String issueTypeId) {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

		SISubtask siSubtask = restValidators.validateSISubtaskExist(scheduledIssueSubtaskId);
		ScheduledJob scheduledJob = scheduledJobService.read(siSubtask.getParentSI());
		restValidators.validatePluginAccessPermissionForScheduledJob(user, scheduledJob);
		restValidators.validateScheduledJobAccessPermission(user, scheduledJob);

		Project project = restValidators.validateProjectExist(scheduledJob.getProjectId());
		// The requested issue type is checked against the job's project, so a type from another
		// project is refused before rendering.
		IssueType issueType = restValidators.validateIssueTypeExist(project, issueTypeId);

		// A new in-memory issue from IssueFactory carries only project, type and parent id; it is
		// used solely as the context for rendering fields.
		MutableIssue issue = issueFactory.getIssue();
		issue.setProjectObject(project);
		issue.setIssueType(issueType);
		// Setting any parent id makes Jira treat the blank issue as a subtask, so the fields
		// offered are those of a subtask.
		issue.setParentId(DUMP_ISSUE_ID);

		ApplicationUser creatorUser = userManager.getUserByKey(scheduledJob.getCreatedBy());

		// Stored params are converted to name-to-string-array form, the shape used for submitted
		// form values, so the rendered fields show the saved values.
		Map<String,String[]> fieldValues = AbstractIssue.changeParamsAsStringArray(siSubtask.getParams());

		List<IssueField> fields = jiraFieldRendererService.getFields(issue, creatorUser, scheduledJob, fieldValues);
		List<IssueFieldBean> issueFieldBeans = fields.stream()
				.map(theSchedulerBeanService::getIssueFieldBean)
				.collect(Collectors.toList());

		return Response.ok(issueFieldBeans).build();
	}
}
