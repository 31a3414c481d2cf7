/*
 * Checks a scheduled job's configuration against the live Jira instance and turns submitted
 * trigger settings into a Trigger.TriggerBuilder, gathering localized messages and per-field flags
 * in result objects. validateScheduledJob runs validateAbstractIssue on the job's scheduled issue
 * and, when the project exists and subtasks are available, on each subtask. validateAbstractIssue
 * runs the field checks in a fixed order on a blank MutableIssue; validateProject and
 * validateIssueType fill in its project and type so that the later permission checks can test
 * against that issue. Trigger validation has two entry points, one reading a raw request-parameter
 * map and one reading a CronEditorParamsBean. Both check start and end dates, branch on the
 * trigger type, and convert every accepted date from the user's time zone to the system zone.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.SecurityLevelSystemField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.cron.CronEditorBean;
import com.atlassian.jira.web.component.cron.generator.CronExpressionGenerator;
import com.atlassian.jira.web.component.cron.parser.CronExpressionParser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.CronEditorParamsBean;
import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.core.TriggerValidationResult;
import pl.com.tt.thescheduler.external.software.JiraSoftwareService;
import pl.com.tt.thescheduler.fields.SprintFieldWrapper;
import pl.com.tt.thescheduler.fields.SprintFieldWrapperFactory;
import pl.com.tt.thescheduler.interpolation.InterpolationService;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.model.ao.TriggerEntity;

/**
 * Spring bean whose fields are all final, so each call works only on the result, builder and issue
 * objects passed in or created inside it.
 */
@Component
public class ValidationServiceImpl implements ValidationService {

	private static final Logger log = LoggerFactory.getLogger(ValidationServiceImpl.class);
	/**
	 * These three texts are matched as substrings of the messages of exceptions thrown while a
	 * cron expression is generated or parsed, so that a localized error can be shown in place of
	 * the raw message. If they do not match that wording exactly, the generic branch is taken.
	 */
	private static final String DAY_OF_MONTH_NOT_FILLED = "The day of month must not be null when creating a day of month cron portion";
	private static final String DAY_OF_WEEK_NOT_FILLED = "The days per week must be specified when creating a days per week cron portion";
	private static final String CRON_EXPRESSION_DOES_NOT_HAVE_7_PARTS = "The provided cron string does not have 7 parts";

	/**
	 * Resolves issue type ids for validateIssueType; validateCustomInitialStatus uses
	 * issueTypeManager for the same kind of lookup.
	 */
	private final ConstantsManager constantsManager;
	private final ApplicationProperties applicationProperties;
	private final IssueFactory issueFactory;
	private final IssueManager issueManager;
	private final IssueSecurityLevelManager issueSecurityLevelManager;
	private final PriorityManager priorityManager;
	private final ProjectManager projectManager;
	private final PermissionManager permissionManager;
	/**
	 * Turns message keys into the localized texts that are stored in the error collections.
	 */
	private final I18nHelper i18n;
	/**
	 * Parses date-picker strings from trigger forms; each map-based date check calls isParseable
	 * before parseDatePicker.
	 */
	private final DateFieldFormat dateFieldFormat;
	/**
	 * Supplies the logged-in user's zone to recalculateDateFromUserZoneToSystemZone.
	 */
	private final TimeZoneManager timeZoneManager;
	private final InterpolationService interpolationService;
	private final IssueFieldParamService issueFieldParamHelper;
	private final JiraSoftwareService jiraSoftwareService;
	private final ScheduledIssueService scheduledIssueService;
	private final SprintFieldWrapperFactory sprintFieldWrapperFactory;
	private final ScheduledJobService scheduledJobService;
	private final WorkflowManager workflowManager;
	private final WorkflowService workflowService;
	private final IssueTypeManager issueTypeManager;


	@Autowired
	public ValidationServiceImpl(@ComponentImport ConstantsManager constantsManager,
	                             @ComponentImport IssueFactory issueFactory, @ComponentImport IssueManager issueManager,
	                             @ComponentImport ApplicationProperties applicationProperties,
	                             @ComponentImport IssueSecurityLevelManager issueSecurityLevelManager,
	                             @ComponentImport PriorityManager priorityManager,
	                             @ComponentImport ProjectManager projectManager,
	                             @ComponentImport PermissionManager permissionManager,
	                             I18nHelper i18n, @ComponentImport DateFieldFormat dateFieldFormat,
	                             @ComponentImport TimeZoneManager timeZoneManager, InterpolationService interpolationService,
	                             IssueFieldParamService issueFieldParamHelper,
	                             JiraSoftwareService jiraSoftwareService,
	                             ScheduledIssueService scheduledIssueService,
	                             SprintFieldWrapperFactory sprintFieldWrapperFactory, ScheduledJobService scheduledJobService, @ComponentImport WorkflowManager workflowManager, WorkflowService workflowService, @ComponentImport IssueTypeManager issueTypeManager) {
		this.constantsManager = constantsManager;
		this.issueFactory = issueFactory;
		this.issueManager = issueManager;
		this.applicationProperties = applicationProperties;
		this.issueSecurityLevelManager = issueSecurityLevelManager;
		this.priorityManager = priorityManager;
		this.projectManager = projectManager;
		this.permissionManager = permissionManager;
		this.i18n = i18n;
		this.dateFieldFormat = dateFieldFormat;
		this.timeZoneManager = timeZoneManager;
		this.interpolationService = interpolationService;
		this.issueFieldParamHelper = issueFieldParamHelper;
		this.jiraSoftwareService = jiraSoftwareService;
		this.scheduledIssueService = scheduledIssueService;
		this.sprintFieldWrapperFactory = sprintFieldWrapperFactory;
		this.scheduledJobService = scheduledJobService;
		this.workflowManager = workflowManager;
		this.workflowService = workflowService;
		this.issueTypeManager = issueTypeManager;
	}

	/**
	 * Validation method that validates if project exists
	 */
	void validateProject(ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		// Putting the project on the shared issue matters because the later permission checks pass
		// this issue to PermissionManager, which evaluates permissions in the issue's project.
		Long projectId = scheduledJob.getProjectId();
		Project project = projectManager.getProjectObj(projectId);
		// The flag is set in both branches, so validateScheduledJob can read it directly after
		// validateAbstractIssue returns.
		if (project != null) {
			issue.setProjectObject(project);
			validationResult.setProjectValid(true);
		} else {
			validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.project.deleted"));
			validationResult.setProjectValid(false);
		}
	}

	/**
	 * Validation method that validates if issue type is valid
	 */
	void validateIssueType(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		// The project is looked up again rather than read from the issue. If it is missing,
		// nothing is recorded here, because validateProject has already reported it, and the
		// issue-type flag is left as it was.
		Long projectId = scheduledJob.getProjectId();
		Long issueTypeId = scheduledIssue.getIssueTypeId();
		Project project = projectManager.getProjectObj(projectId);
		if (project != null) {
			// An id that no longer resolves is reported as deleted. An id that resolves but is not
			// among the project's issue types gets the "moved" message.
			IssueType issueType = constantsManager.getIssueType(issueTypeId.toString());
			if (issueType != null) {
				Collection<IssueType> issueTypes = project.getIssueTypes();
				if (issueTypes.contains(issueType)) {
					// The type is set on the issue before the kind check, so the later permission
					// checks still run when the type is the wrong kind; they need only a non-null
					// issue type id.
					issue.setIssueTypeObject(issueType);
					// Each model class must match the kind of type: a ScheduledIssue needs a
					// standard type, while a ScheduledSubtask or an SISubtask needs a sub-task
					// type. For example, a ScheduledSubtask whose id resolves to a standard type
					// fails with the standard-issue-as-scheduled-subtask message.
					if (scheduledIssue instanceof ScheduledIssue && issueType.isSubTask()) {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.issue-type.subtask-as-scheduled-issue"));
						validationResult.setIssueTypeValid(false);
					} else if (scheduledIssue instanceof ScheduledSubtask && !issueType.isSubTask()) {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.issue-type.standard-issue-as-scheduled-subtask"));
						validationResult.setIssueTypeValid(false);
					} else if (scheduledIssue instanceof SISubtask && !issueType.isSubTask()) {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.issue-type.standard-issue-as-si-subtask"));
						validationResult.setIssueTypeValid(false);
					} else {
						validationResult.setIssueTypeValid(true);
					}

				} else {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.issue-type.moved"));
					validationResult.setIssueTypeValid(false);
				}
			} else {
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.issue-type.deleted"));
				validationResult.setIssueTypeValid(false);
			}
		}
	}

	/**
	 * Validation method that validates if summary has correct format and variables are resolvable
	 */
	void validateSummary(AbstractIssue scheduledIssue, ScheduledIssueValidationResult validationResult) {
		// getInvalidVariables returns the variable names that cannot be resolved, and each one
		// adds its own message, so a summary with two bad variables yields two errors.
		Set<String> invalidVariables = interpolationService.getInvalidVariables(issueFieldParamHelper.getSummary(scheduledIssue));
		if (invalidVariables.isEmpty()) {
			validationResult.setSummaryValid(true);
		} else {
			invalidVariables.stream().forEach(variable ->
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.summary.invalid-variable", variable))
			);
			validationResult.setSummaryValid(false);
		}
	}

	/**
	 * Validation method that validates if description has correct format and variables are resolvable
	 */
	void validateDescription(AbstractIssue scheduledIssue, ScheduledIssueValidationResult validationResult) {
		// Same rule as the summary check, applied to the description text with its own message
		// key.
		Set<String> invalidVariables = interpolationService.getInvalidVariables(issueFieldParamHelper.getDescription(scheduledIssue));
		if (invalidVariables.isEmpty()) {
			validationResult.setIssueDescriptionValid(true);
		} else {
			invalidVariables.stream().forEach(variable ->
					validationResult.getErrorCollection().addErrorMessage(i18n
							.getText("pl.com.tt.thescheduler.errors.issue-description.invalid-variable", variable))
			);
			validationResult.setIssueDescriptionValid(false);
		}
	}

	/**
	 * Validation method that validates if creator user of scheduled job is valid and has permission to create issue in a given project
	 */
	void validateCreatorUser(ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		// Checks go from the creator outward: a missing creator, then an inactive one, then a
		// missing issue type, and only then the Create Issues permission. The first failure
		// decides the single message.
		ApplicationUser applicationUser = issueFieldParamHelper.getSJCreator(scheduledJob);
		if (applicationUser != null) {
			boolean isCreatorUserActive = applicationUser.isActive();
			if (isCreatorUserActive) {
				// A null issue type id means validateIssueType set none (project missing, type
				// deleted or moved). Permission cannot be evaluated in that case, so an "unknown
				// permission" error is given instead.
				if (issue.getIssueTypeId() == null) {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.creator.unknown-create-permission"));
					validationResult.setCreatorUserValid(false);
				} else {
					boolean hasCreateIssuePermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, issue, applicationUser);
					if (hasCreateIssuePermission) {
						validationResult.setCreatorUserValid(true);
					} else {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.creator.no-create-permission"));
						validationResult.setCreatorUserValid(false);
					}
				}
			} else {
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.creator.inactive"));
				validationResult.setCreatorUserValid(false);
			}
		} else {
			validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.creator.deleted"));
			validationResult.setCreatorUserValid(false);
		}
	}

	/**
	 * Validation method that validates if we have SecurityLevelSystemField and if value is valid
	 */
	void validateSecurityLevel(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult) {
		boolean hasSecurityLevelField = false;
		Map<String, Field> fields = scheduledIssue.getFields();
		// Fields are matched by the class name stored in each Field entry; the security level is
		// checked only when the job sets this field.
		if (fields.values().stream().anyMatch(field -> field.getFieldClassName().equals(SecurityLevelSystemField.class.getName()))) {
			hasSecurityLevelField = true;
		}

		if (hasSecurityLevelField) {
			IssueSecurityLevel scheduledIssueSecurityLevel = issueFieldParamHelper.getIssueSecurityLevel(scheduledIssue);
			ApplicationUser creator = issueFieldParamHelper.getSJCreator(scheduledJob);
			Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
			List<IssueSecurityLevel> avaliableSecurityLevels = issueSecurityLevelManager.getUsersSecurityLevels(project, creator);

			// A null level (field present but no value) passes. Otherwise the level must be among
			// those that IssueSecurityLevelManager returns for the job creator in the project.
			if (!avaliableSecurityLevels.contains(scheduledIssueSecurityLevel) && scheduledIssueSecurityLevel != null) {
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.security-level.not-avaliable", scheduledIssueSecurityLevel.getName()));
				validationResult.setIssueSecurityLevelValid(false);
			} else {
				validationResult.setIssueSecurityLevelValid(true);
			}
		} else {
			validationResult.setIssueSecurityLevelValid(true);
		}
	}

	/**
	 * Validation method that validates if we have ReporterSystemField and if value is valid
	 */
	void validateReporterField(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		// The permission to set the reporter is checked for the job creator, while activeness is
		// checked for the chosen reporter.
		ApplicationUser applicationUser = issueFieldParamHelper.getSJCreator(scheduledJob);
		Boolean hasReporterField = false;
		Map<String, Field> fields = scheduledIssue.getFields();
		if (fields.values().stream().anyMatch(field -> field.getFieldClassName().equals(ReporterSystemField.class.getName()))) {
			hasReporterField = true;
		}

		if (hasReporterField) {
			if (issue.getIssueTypeId() == null) {
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.reporter.unknown-modify-permission"));
				validationResult.setReporterFieldValid(false);
			} else {
				// The reporter value is inspected only after permission is confirmed, so a creator
				// without Modify Reporter gets that error even if the chosen reporter is also
				// deleted.
				boolean hasModifyReporterPermission = permissionManager.hasPermission(ProjectPermissions.MODIFY_REPORTER, issue, applicationUser);
				if (hasModifyReporterPermission) {
					ApplicationUser reporter = issueFieldParamHelper.getReporter(scheduledIssue);
					if (reporter == null) {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.reporter.deleted"));
						validationResult.setReporterFieldValid(false);
					} else if (!reporter.isActive()) {
						validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.reporter.inactive"));
						validationResult.setReporterFieldValid(false);
					} else {
						validationResult.setReporterFieldValid(true);
					}
				} else {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.reporter.no-modify-permission"));
					validationResult.setReporterFieldValid(false);
				}
			}
		} else {
			validationResult.setReporterFieldValid(true);
		}
	}

	/**
	 * Validation method that validates if we have DueDateSystemField and if value is valid
	 */
	void validateDueDateField(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		ApplicationUser applicationUser = issueFieldParamHelper.getSJCreator(scheduledJob);
		Boolean hasDueDateField = false;
		Map<String, Field> fields = scheduledIssue.getFields();
		if (fields.values().stream().anyMatch(field -> field.getFieldClassName().equals(DueDateSystemField.class.getName()))) {
			hasDueDateField = true;
		}
		if (hasDueDateField) {
			if (issue.getIssueTypeId() == null) {
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.due-date.unknown-modify-permission"));
				validationResult.setDueDateFieldValid(false);
			} else {
				// Setting a due date needs the creator's Schedule Issues permission; the date
				// value itself is not inspected here.
				boolean hasScheduleIssuePermission = permissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, applicationUser);
				if (hasScheduleIssuePermission) {
					validationResult.setDueDateFieldValid(true);
				} else {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.due-date.no-modify-permission"));
					validationResult.setDueDateFieldValid(false);
				}
			}
		} else {
			validationResult.setDueDateFieldValid(true);
		}
	}

	/**
	 * Validation method that validates assignee field and if assignee user has permission to get assigned
	 */
	void validateAssigneeToField(AbstractIssue scheduledIssue, ScheduledIssueValidationResult validationResult, MutableIssue issue) {
		// The assignee check runs for every issue, not only when an assignee field is present.
		// Without an issue type the assignable permission cannot be tested.
		if (issue.getIssueTypeId() == null) {
			validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.assignee.unknown-assign-permission"));
			validationResult.setAssigneeFieldValid(false);
		} else {
			String assigneeName = issueFieldParamHelper.getAssigneeName(scheduledIssue);
			ApplicationUser assignee = issueFieldParamHelper.getAssignee(scheduledIssue);
			Boolean allowUnassignedIssues = applicationProperties.getOption("jira.option.allowunassigned");
			// The name is read as follows: an empty string means unassigned, null or "-1" means
			// automatic assignment, and anything else names a user. For example, "" fails when
			// unassigned issues are disabled, null always passes, and a name whose user was
			// deleted fails with the deleted message.
			Boolean isUnassignedIssue = assigneeName != null && assigneeName.isEmpty();
			Boolean isAutomaticAssignee = assigneeName == null || assigneeName.equals("-1");
			Boolean hasAssignableUserPermission = false;
			// The permission is computed up front but is only consulted for a named assignee.
			if (assignee != null) {
				hasAssignableUserPermission = permissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, issue, assignee);
			}
			// The unassigned test comes first. An empty name with unassigned issues allowed fails
			// both conditions and reaches the final branch, where it is valid.
			if (!allowUnassignedIssues && isUnassignedIssue) {
				validationResult.setAssigneeFieldValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.assignee.unassigned-disabled"));
			} else if (!isAutomaticAssignee && !isUnassignedIssue) {
				if (assignee == null) {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.assignee.deleted"));
					validationResult.setAssigneeFieldValid(false);
				} else if (!assignee.isActive()) {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.assignee.inactive"));
					validationResult.setAssigneeFieldValid(false);
				} else if (!hasAssignableUserPermission) {
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.assignee.no-assignable-permission"));
					validationResult.setAssigneeFieldValid(false);
				} else {
					validationResult.setAssigneeFieldValid(true);
				}
			} else {
				validationResult.setAssigneeFieldValid(true);
			}
		}
	}

	/**
	 * Validation method that validates config for subtask in scheduled issue (referenced parent id issue)
	 */
	void validateSubtaskConfig(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult) {
		// A ScheduledSubtask names a fixed parent: sub-tasks must be enabled globally, and the
		// parent must exist, be a standard issue and belong to the job's project, with checks
		// stopping at the first failure. An SISubtask only needs sub-tasks enabled, and every
		// other kind passes.
		if (scheduledIssue instanceof ScheduledSubtask) {
			Issue parentIssue = issueManager.getIssueObject(((ScheduledSubtask) scheduledIssue).getParentIssueId());
			Boolean subtaskEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
			if (!subtaskEnabled) {
				validationResult.setSubtaskConfigValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.disabled"));
			} else if (parentIssue == null) {
				validationResult.setSubtaskConfigValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.parent-not-exist"));
			} else if (parentIssue.isSubTask()) {
				validationResult.setSubtaskConfigValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.parent-is-subtask"));
			} else if (!Objects.equals(parentIssue.getProjectId(), scheduledJob.getProjectId())) {
				validationResult.setSubtaskConfigValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.parent-other-project"));
			} else {
				validationResult.setSubtaskConfigValid(true);
			}
		} else if (scheduledIssue instanceof SISubtask) {
			Boolean subtaskEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
			if (!subtaskEnabled) {
				validationResult.setSubtaskConfigValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.disabled"));
			} else {
				validationResult.setSubtaskConfigValid(true);
			}
		} else {
			validationResult.setSubtaskConfigValid(true);
		}
	}

	/**
	 * Only the first value under the "priority" key is checked; if the key is absent, the check
	 * passes. The value must equal an existing priority's id compared as strings, so the id of a
	 * deleted priority fails.
	 */
	private void validatePriorityField(AbstractIssue scheduledIssue, ScheduledIssueValidationResult validationResult) {
		Map<String, List<Param>> issueParams = scheduledIssue.getParams();
		if(issueParams.get("priority") == null) {
			validationResult.setPriorityValid(true);
			return;
		}
		Param priorityParam = issueParams.get("priority").get(0);

		String priorityId = priorityParam.getParamValue();
		boolean priorityExists = priorityManager.getPriorities().stream().anyMatch(p -> p.getId().equals(priorityId));

		if (priorityExists) {
			validationResult.setPriorityValid(true);
		} else {
			validationResult.setPriorityValid(false);
			validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.priority.not-exist"));
		}
	}

	/**
	 * The check passes when the issue has no sprint field. Otherwise the stored value is resolved
	 * through a wrapper for the job. Only an ACTIVE sprint value can fail, and it fails when
	 * isMultipleSprintsForProject returns true for the project and the job creator.
	 */
	private void validateSprintField(AbstractIssue scheduledIssue, ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult) {
		Optional<CustomField> sprintField = jiraSoftwareService.getSprintFieldFromScheduledIssue(scheduledIssue);
		if (!sprintField.isPresent()) {
			validationResult.setSprintFieldValid(true);
			return;
		}
		SprintFieldWrapper sprintFieldWrapper = sprintFieldWrapperFactory.getSprintFieldWrapper(sprintField.get(), scheduledJob);
		SprintFieldWrapper.SprintFieldValue sprintFieldValue = sprintFieldWrapper.getSprintFieldValue(scheduledIssue.getParamsAsStringArray());
		if (sprintFieldValue.getSprintType().equals(SprintFieldWrapper.SprintFieldValue.SprintType.ACTIVE)) {
			ApplicationUser applicationUser = issueFieldParamHelper.getSJCreator(scheduledJob);
			Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
			if (jiraSoftwareService.isMultipleSprintsForProject(project, applicationUser)) {
				validationResult.setSprintFieldValid(false);
				validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.sprint.multiple-active-sprints"));
				return;
			}
		}
		validationResult.setSprintFieldValid(true);
	}

	/**
	 * Method that validates all fields in scheduled job and its subtasks
	 * This method should be extended when new validations are implemented
	 */
	@Override
	public ScheduledIssueValidationResult validateScheduledJob(ScheduledJob scheduledJob) {

		// The scheduled issue is validated first. Its result object is the one returned, and
		// subtask checks only add a flag and one message to it.
		AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
		ScheduledIssueValidationResult validationResult = validateAbstractIssue(scheduledIssue, scheduledJob);

		if (validationResult.getProjectValid()) {
			Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
			// Subtasks are validated only when the project exists and scheduledIssueService
			// reports subtasks available for it. Each subtask gets its own fresh result, whose
			// messages are dropped, and anyMatch stops at the first invalid one, so a single
			// generic "subtask invalid" message is added however many fail.
			if (scheduledIssueService.isSubtasksAvaliable(project)) {
				if (scheduledJob.getSubtasks().stream()
						.anyMatch(subtask -> !validateAbstractIssue(subtask, scheduledJob).isValid())) {
					validationResult.setSubtaskConfigValid(false);
					validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.subtask.invalid"));
				}
			}
			// Runs the initial-status check on the job's scheduled issue again when its type is
			// valid, setting the initial-status flag once more from the same check.
			if (validationResult.getIssueTypeValid()) {
				validateCustomInitialStatus(scheduledJob, validationResult);
			}
		}
		return validationResult;

	}

	/**
	 * Method that validates all fields of a single issue (scheduled issue or subtask) of the given scheduled job
	 */
	@Override
	public ScheduledIssueValidationResult validateAbstractIssue(AbstractIssue abstractIssue, ScheduledJob scheduledJob) {
		// A fresh blank issue per call serves as scratch state. validateProject and
		// validateIssueType write the project and type into it, and the creator, reporter,
		// due-date and assignee checks read them for permission tests, so this order must be kept.
		MutableIssue issue = issueFactory.getIssue();
		ScheduledIssueValidationResult validationResult = new ScheduledIssueValidationResult();
		// The project is checked before the null test, so even a missing issue gets a project
		// verdict.
		validateProject(scheduledJob, validationResult, issue);

		if (abstractIssue == null) {
			validationResult.getErrorCollection().addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.invalid-si-data"));
			validationResult.setScheduledIssueDataValid(false);
		} else {
			// Every check below sets its own flag and a failure does not stop the later checks, so
			// one call can gather several messages.
			validationResult.setScheduledIssueDataValid(true);
			validateIssueType(abstractIssue, scheduledJob, validationResult, issue);
			validateCreatorUser(scheduledJob, validationResult, issue);
			validateSummary(abstractIssue, validationResult);
			validateDescription(abstractIssue, validationResult);
			validateSecurityLevel(abstractIssue, scheduledJob, validationResult);
			validateReporterField(abstractIssue, scheduledJob, validationResult, issue);
			validateDueDateField(abstractIssue, scheduledJob, validationResult, issue);
			validateAssigneeToField(abstractIssue, validationResult, issue);
			validateSubtaskConfig(abstractIssue, scheduledJob, validationResult);
			validatePriorityField(abstractIssue, validationResult);
			validateSprintField(abstractIssue, scheduledJob, validationResult);
			// This runs against the job's scheduled issue, so it is skipped for its subtasks and
			// when the project or issue type is not valid; those errors are reported above.
			if (!(abstractIssue instanceof SISubtask) && Boolean.TRUE.equals(validationResult.getProjectValid())
					&& Boolean.TRUE.equals(validationResult.getIssueTypeValid())) {
				validateCustomInitialStatus(scheduledJob, validationResult);
			} else {
				// Setting the flag to true here means an SISubtask, or an issue whose project or
				// type is invalid, shows no initial-status error of its own.
				validationResult.setInitialStatusValid(true);
			}
		}
		return validationResult;
	}

	/**
	 * Returns the first value submitted under the key, or null when the key is absent. It is used
	 * for the start, end and run-once execution dates.
	 */
	@Override
	public String setUpDates(Map<String, String[]> params, String key) {
		if (params.get(key) != null) {
			return params.get(key)[0];
		}
		return null;
	}

	// Treats the date's wall-clock time as the logged-in user's time zone and converts it to the system time zone.
	private Timestamp recalculateDateFromUserZoneToSystemZone(java.util.Date date) {
		// The Date is read as a wall-clock time in the JVM zone. That same wall-clock time is then
		// re-labelled with the user's zone and shifted back to the JVM zone. For example, with the
		// JVM on UTC and a user on UTC+2, an input of 10:00 becomes 10:00 at UTC+2, which is 08:00
		// UTC.
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		LocalDateTime localStartDate =
				zonedDateTime.withZoneSameLocal(timeZoneManager.getLoggedInUserTimeZone().toZoneId())
						.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		// Timestamp.valueOf reads the local value in the JVM default zone, so the stored instant
		// is the system-zone time from the example, 08:00.
		return Timestamp.valueOf(localStartDate);
	}

	@Override
	public void validateStartDate(String startDateParam, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder) {
		// A blank start date is optional and valid. A non-blank one must parse with the
		// date-picker format; otherwise an error is keyed to the startDate form field and the
		// builder is left without a start date.
		if (StringUtils.isNotBlank(startDateParam)) {
			if (dateFieldFormat.isParseable(startDateParam)) {
				Date startDate = dateFieldFormat.parseDatePicker(startDateParam);
				builder.startDate(recalculateDateFromUserZoneToSystemZone(startDate));
				triggerValidationResult.setStartDateValid(true);
			} else {
				triggerValidationResult.getErrorCollection().addError("startDate", i18n.getText("pl.com.tt.thescheduler.errors.start-date"));
				triggerValidationResult.setStartDateValid(false);
			}
		} else {
			triggerValidationResult.setStartDateValid(true);
		}
	}

	@Override
	public void validateEndDate(String endDateParam, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder) {
		// Same rules as the start date, with errors keyed to endDate.
		if (StringUtils.isNotBlank(endDateParam)) {
			if (dateFieldFormat.isParseable(endDateParam)) {
				Date endDate = dateFieldFormat.parseDatePicker(endDateParam);
				builder.endDate(recalculateDateFromUserZoneToSystemZone(endDate));
				triggerValidationResult.setEndDateValid(true);
			} else {
				triggerValidationResult.getErrorCollection().addError("endDate", i18n.getText("pl.com.tt.thescheduler.errors.end-date"));
				triggerValidationResult.setEndDateValid(false);
			}
		} else {
			triggerValidationResult.setEndDateValid(true);
		}
	}

	@Override
	public void validateTriggerTypes(TriggerValidationResult triggerValidationResult, Map<String, String[]> params, Trigger.TriggerBuilder builder, TriggerEntity.TriggerType triggerType) {
		// Start and end dates are validated for every trigger type before the type-specific check.
		// The raw start string is passed on because the interval check needs to know whether it
		// was blank.
		String startDate = setUpDates(params, "startDate");
		String endDate = setUpDates(params, "endDate");
		validateStartDate(startDate, triggerValidationResult, builder);
		validateEndDate(endDate, triggerValidationResult, builder);
		validateSkipScheduledExecutionAfterManual(builder, params);

		// A type that matches none of the branches gets only the date and skip-flag handling.
		if (triggerType.equals(TriggerEntity.TriggerType.CRON)) {
			validateTriggerTypeCron(builder, triggerValidationResult, params);
		} else if (triggerType.equals(TriggerEntity.TriggerType.INTERVAL)) {
			validateTriggerTypeInterval(startDate, triggerValidationResult, params, builder);
		} else if (triggerType.equals(TriggerEntity.TriggerType.RUN_ONCE)) {
			validateTriggerTypeRunOnce(params, triggerValidationResult, builder);
		} else if (triggerType.equals(TriggerEntity.TriggerType.WORKFLOW)) {
			validateTriggerTypeWorkflow(builder, params);
		}
	}

	private void validateSkipScheduledExecutionAfterManual(Trigger.TriggerBuilder builder, Map<String, String[]> params) {
		// Checkbox handling: the key's presence sets the flag whatever its value, and its absence
		// sets false explicitly, overwriting any value already on the builder.
		if (params.get("skipScheduledExecutionAfterManual") != null) {
			builder.skipScheduledExecutionAfterManual(true);
		} else {
			builder.skipScheduledExecutionAfterManual(false);
		}
	}

	private void validateTriggerTypeCron(Trigger.TriggerBuilder builder, TriggerValidationResult triggerValidationResult, Map<String, String[]> params) {
		try {
			// CronEditorBean reads the cron editor's fields from the map under the "trigger"
			// prefix, and CronExpressionGenerator builds the expression from them.
			CronEditorBean cronEditorBean = new CronEditorBean("trigger", params);
			CronExpressionGenerator cronExpressionGenerator = new CronExpressionGenerator();
			String cronExpression = cronExpressionGenerator.getCronExpressionFromInput(cronEditorBean);
			// Parsing validates the generated expression
			new CronExpressionParser(cronExpression);

			// The builder receives the expression only after both generation and parsing succeed;
			// on any exception it gets none.
			builder.cronExpression(cronExpression);
			triggerValidationResult.setCronExpressionValid(true);
		} catch (Exception e) {
			triggerValidationResult.setCronExpressionValid(false);
			// Known messages get localized texts, and anything else is logged and shown with its
			// raw message, all under the cronExpression field.
			if (e.getMessage().contains(DAY_OF_MONTH_NOT_FILLED)) {
				triggerValidationResult.getErrorCollection().addError("cronExpression",i18n.getText("pl.com.tt.thescheduler.errors.cron-editor.notFilledDayOfMonth"));
			} else if (e.getMessage().contains(DAY_OF_WEEK_NOT_FILLED)) {
				triggerValidationResult.getErrorCollection().addError("cronExpression",i18n.getText("pl.com.tt.thescheduler.errors.cron-editor.notFilledDayOfWeek"));
			} else if (e.getMessage().contains(CRON_EXPRESSION_DOES_NOT_HAVE_7_PARTS)) {
				triggerValidationResult.getErrorCollection().addError("cronExpression",i18n.getText("pl.com.tt.thescheduler.errors.cron-editor.notSevenParts"));
			} else {
				log.error("Trigger Type Exception occured!", e);
				triggerValidationResult.getErrorCollection().addError("cronExpression", e.getMessage());
			}
		}
	}

	private void validateTriggerTypeInterval(String startDateParam, TriggerValidationResult triggerValidationResult,
											 Map<String, String[]> params, Trigger.TriggerBuilder builder) {
		// validateStartDate has already marked a blank start date valid. Interval triggers need a
		// start, so the flag is set to false here.
		if (StringUtils.isBlank(startDateParam)) {
			triggerValidationResult.getErrorCollection().addError("startDate",
					i18n.getText("pl.com.tt.thescheduler.errors.start-date.empty"));
			triggerValidationResult.setStartDateValid(false);
		}
		try {
			// The first interval-type value must equal an IntervalType constant's name exactly,
			// since Enum.valueOf is case-sensitive; an unknown name throws
			// IllegalArgumentException.
			builder.intervalType(TriggerEntity.IntervalType.valueOf(params.get("interval-type")[0]));
		} catch (IllegalArgumentException e) {
			triggerValidationResult.getErrorCollection().addError("intervalType",
					i18n.getText("pl.com.tt.thescheduler.errors.interval-type.invalid"));
			triggerValidationResult.setIntervalTypeValid(false);
		}
		try {
			// The divider must be a positive integer. For example, "3" is set on the builder, "0"
			// or "-2" fail the range check, and "abc" fails parsing; both failures give the same
			// message.
			Integer intervalDivider = Integer.valueOf(params.get("interval-divider")[0]);
			if (intervalDivider > 0) {
				builder.intervalDivider(intervalDivider);
			} else {
				triggerValidationResult.getErrorCollection().addError("intervalDivider",
						i18n.getText("pl.com.tt.thescheduler.errors.interval-divider.invalid"));
				triggerValidationResult.setIntervalDividerValid(false);
			}
		} catch (NumberFormatException e) {
			triggerValidationResult.getErrorCollection().addError("intervalDivider",
					i18n.getText("pl.com.tt.thescheduler.errors.interval-divider.invalid"));
			triggerValidationResult.setIntervalDividerValid(false);
		}
	}

	private void validateTriggerTypeRunOnce(Map<String, String[]> params, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder) {
		// Unlike the start and end dates, the execution date is required here. Blank and
		// unparsable values get separate messages, and a valid value is converted to the system
		// zone like the other dates.
		String executionDateParam = setUpDates(params, "executionDate");
		if (StringUtils.isBlank(executionDateParam)) {
			triggerValidationResult.getErrorCollection().addError("executionDate", i18n.getText("pl.com.tt.thescheduler.errors.execution-date.empty"));
			triggerValidationResult.setExecutionDateValid(false);
		} else if (!dateFieldFormat.isParseable(executionDateParam)) {
			triggerValidationResult.getErrorCollection().addError("executionDate", i18n.getText("pl.com.tt.thescheduler.errors.execution-date.incorrect"));
			triggerValidationResult.setExecutionDateValid(false);
		} else {
			Date executionDate = dateFieldFormat.parseDatePicker(executionDateParam);
			builder.executionDate(recalculateDateFromUserZoneToSystemZone(executionDate));
			triggerValidationResult.setExecutionDateValid(true);
		}
	}

	/**
	 * Workflow triggers record no validation flags. For both the source and the target side, the
	 * builder gets either the "all statuses" flag or a specific status id. The specific id is read
	 * only when the matching checkbox key is absent.
	 */
	private void validateTriggerTypeWorkflow(Trigger.TriggerBuilder builder, Map<String, String[]> params) {
		String workflowTriggerIssueTypeId = params.get("workflowTriggerIssueTypeId")[0];
		builder.workflowTriggerIssueTypeId(workflowTriggerIssueTypeId);

		if (params.get("executeOnAllSourceStatuses") != null) {
			builder.executeOnAllSourceStatuses(true);
		} else {
			builder.executeOnAllSourceStatuses(false);
			String sourceStatusId = params.get("sourceStatusId")[0];
			builder.sourceStatusId(sourceStatusId);
		}

		if (params.get("executeOnAllTargetStatuses") != null) {
			builder.executeOnAllTargetStatuses(true);
		} else {
			builder.executeOnAllTargetStatuses(false);
			String targetStatusId = params.get("targetStatusId")[0];
			builder.targetStatusId(targetStatusId);
		}
	}

	@Override
	public List<String> validateScheduledJobNames(List<ScheduledJob> scheduledJobs, String cloneNamePrefix, Long projectId) {
		// Returns the original names, not the prefixed ones, of jobs whose clone cannot be
		// created: the trimmed prefix plus name already names a job in the project, or is longer
		// than 254 characters. For example, prefix "Copy of " with name "Daily" tests "Copy of
		// Daily", and a 250-character name with that 8-character prefix gives 258 and is returned.
		return scheduledJobs.stream()
				.map(ScheduledJob::getName)
				.filter(scheduledJobName -> {
					String cloneName = (cloneNamePrefix + scheduledJobName).trim();
					return scheduledJobService.scheduledJobNameExist(cloneName, projectId) || cloneName.length() > 254;
		}).collect(Collectors.toList());
	}

	@Override
	public void validateCustomInitialStatus(ScheduledJob scheduledJob, ScheduledIssueValidationResult validationResult) {
		// The job's scheduled issue is always the one checked, whatever issue the caller is
		// working on. When no initial status is chosen, there is nothing to check and the result
		// is valid.
		AbstractScheduledIssue si = scheduledJob.getScheduledIssue();
		Status initialStatus = si.getInitialStatus();
		if (initialStatus == null) {
			validationResult.setInitialStatusValid(true);
			return;
		}
		Project project = projectManager.getProjectObj(scheduledJob.getProjectId());
		Long issueTypeId = si.getIssueTypeId();
		IssueType issueType = issueTypeManager.getIssueType(issueTypeId.toString());
		// The chosen status must be among those that workflowService returns for the project and
		// issue type, compared with List.contains and so with Status equality.
		List<Status> availableStatuses = workflowService.getStatusesNextToInitial(project, issueType);
		boolean isValid = availableStatuses.contains(initialStatus);
		validationResult.setInitialStatusValid(isValid);
	}

	@Override
	public boolean isInitialStatusAvailable(int scheduledJobId, String statusId) {
		// The status id is resolved by searching the linked statuses of every workflow and taking
		// the first match. An id found in no workflow returns false without any validation.
		ScheduledJob scheduledJob = scheduledJobService.read(scheduledJobId);
		Optional<Status> status = workflowManager.getWorkflows().stream()
				.map(JiraWorkflow::getLinkedStatusObjects)
				.flatMap(Collection::stream)
				.filter(s -> statusId.equals(s.getId()))
				.findFirst();

		if (status.isPresent()) {
			ScheduledIssueValidationResult validationResult = new ScheduledIssueValidationResult();
			AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
			// The candidate status is written onto the loaded job's scheduled issue so that
			// validateCustomInitialStatus can check it. This method calls no save, and the answer
			// comes from a throwaway validation result.
			scheduledIssue.setInitialStatus(status.get());
			scheduledJob.setScheduledIssue(scheduledIssue);
			validateCustomInitialStatus(scheduledJob, validationResult);
			return validationResult.getInitialStatusValid();
		}
		return false;
	}

	@Override
	public void validateTriggersForCronEditorParamsBean(CronEditorParamsBean cronEditorParamsBean, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder, TriggerEntity.TriggerType triggerType) {
		// Bean variant of validateTriggerTypes: dates arrive as Timestamps, so they need no
		// parsing, are always marked valid and are only converted from the user's zone to the
		// system zone. Unlike the map variant, it sets no skip flag, and it checks the project id
		// last for every trigger type.
		validateStartDateCronEditorParamBean(cronEditorParamsBean.getStartDate(), builder, triggerValidationResult);
		validateEndDateCronEditorParamBean(cronEditorParamsBean.getEndDate(), builder, triggerValidationResult);

		if (triggerType.equals(TriggerEntity.TriggerType.CRON)) {
			// The bean's cron part is a parameter map, so it goes through the same generator and
			// parser as the form path.
			validateTriggerTypeCron(builder, triggerValidationResult, cronEditorParamsBean.getTriggerCron());
		} else if (triggerType.equals(TriggerEntity.TriggerType.INTERVAL)) {
			validateTriggerTypeIntervalCronEditorParamsBean(cronEditorParamsBean, triggerValidationResult, builder);
		} else if (triggerType.equals(TriggerEntity.TriggerType.RUN_ONCE)) {
			validateTriggerTypeRunOnceCronEditorParamsBean(cronEditorParamsBean.getExecutionDate(), triggerValidationResult, builder);
		} else if (triggerType.equals(TriggerEntity.TriggerType.WORKFLOW)) {
			validateTriggerTypeWorkflowCronEditorParamsBean(cronEditorParamsBean, builder);
		}
		validateProjectIdCronEditorParamBean(cronEditorParamsBean.getProjectId(), triggerValidationResult);

	}

	private void validateStartDateCronEditorParamBean(Timestamp startDateParam, Trigger.TriggerBuilder builder, TriggerValidationResult triggerValidationResult) {
		if (startDateParam != null) {
			builder.startDate(recalculateDateFromUserZoneToSystemZone(startDateParam));
		}
		triggerValidationResult.setStartDateValid(true);
	}

	private void validateEndDateCronEditorParamBean(Timestamp endDateParam, Trigger.TriggerBuilder builder, TriggerValidationResult triggerValidationResult) {
		if (endDateParam != null) {
			builder.endDate(recalculateDateFromUserZoneToSystemZone(endDateParam));
		}
		triggerValidationResult.setEndDateValid(true);
	}

	private void validateTriggerTypeIntervalCronEditorParamsBean(CronEditorParamsBean cronEditorParamsBean, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder) {
		// Same rules as validateTriggerTypeInterval, applied to typed values: a missing start date
		// sets the start flag to false, the type name must match an IntervalType constant, and the
		// divider must be above zero.
		if (cronEditorParamsBean.getStartDate() == null) {
			triggerValidationResult.getErrorCollection().addError("startDate",
					i18n.getText("pl.com.tt.thescheduler.errors.start-date.empty"));
			triggerValidationResult.setStartDateValid(false);
		}
		try {
			builder.intervalType(TriggerEntity.IntervalType.valueOf(cronEditorParamsBean.getIntervalType()));
		} catch (IllegalArgumentException e) {
			triggerValidationResult.getErrorCollection().addError("intervalType",
					i18n.getText("pl.com.tt.thescheduler.errors.interval-type.invalid"));
			triggerValidationResult.setIntervalTypeValid(false);
		}
		try {
			Integer intervalDivider = cronEditorParamsBean.getIntervalDivider();
			if (intervalDivider > 0) {
				builder.intervalDivider(intervalDivider);
			} else {
				triggerValidationResult.getErrorCollection().addError("intervalDivider",
						i18n.getText("pl.com.tt.thescheduler.errors.interval-divider.invalid"));
				triggerValidationResult.setIntervalDividerValid(false);
			}
		} catch (NumberFormatException e) {
			triggerValidationResult.getErrorCollection().addError("intervalDivider",
					i18n.getText("pl.com.tt.thescheduler.errors.interval-divider.invalid"));
			triggerValidationResult.setIntervalDividerValid(false);
		}
	}

	private void validateTriggerTypeRunOnceCronEditorParamsBean(Timestamp executionDateParam, TriggerValidationResult triggerValidationResult, Trigger.TriggerBuilder builder) {
		// A null execution date is the only failure; otherwise the date is converted to the system
		// zone like every other date.
		if (executionDateParam == null) {
			triggerValidationResult.getErrorCollection().addError("executionDate", i18n.getText("pl.com.tt.thescheduler.errors.execution-date.empty"));
			triggerValidationResult.setExecutionDateValid(false);
		} else {
			builder.executionDate(recalculateDateFromUserZoneToSystemZone(executionDateParam));
			triggerValidationResult.setExecutionDateValid(true);
		}
	}

	private void validateTriggerTypeWorkflowCronEditorParamsBean(CronEditorParamsBean cronEditorParamsBean, Trigger.TriggerBuilder builder) {
		// Mirrors validateTriggerTypeWorkflow, with boolean getters in place of checkbox presence.
		// Status ids are set only for the sides not marked "all".
		builder.workflowTriggerIssueTypeId(cronEditorParamsBean.getWorkflowTriggerIssueTypeId());

		if (cronEditorParamsBean.isExecuteOnAllSourceStatuses()) {
			builder.executeOnAllSourceStatuses(true);
		} else {
			builder.executeOnAllSourceStatuses(false);
			builder.sourceStatusId(cronEditorParamsBean.getSourceStatusId());
		}

		if (cronEditorParamsBean.isExecuteOnAllTargetStatuses()) {
			builder.executeOnAllTargetStatuses(true);
		} else {
			builder.executeOnAllTargetStatuses(false);
			builder.targetStatusId(cronEditorParamsBean.getTargetStatusId());
		}
	}

	private void validateProjectIdCronEditorParamBean(Long projectId, TriggerValidationResult triggerValidationResult){
		// Only a null id fails; whether the project exists is not checked here.
		if (projectId == null) {
			triggerValidationResult.getErrorCollection().addError("project",
					i18n.getText("pl.com.tt.thescheduler.errors.project.id.empty"));
			triggerValidationResult.setProjectValid(false);
		}
	}

}
