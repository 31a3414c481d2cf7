/*
 * Wraps Jira's assignee field so that a scheduled issue can either name a fixed assignee or be
 * assigned, on a manual run, to whoever starts the job. The populate methods store an
 * AssigneeValue under "assigneeValue" next to the system field's own values. getCreateHtml reads
 * that object back and renders it through a Velocity template, and updateIssue uses it after the
 * system field has set the assignee. For sub-tasks, the rendered HTML also carries the parent's
 * assignee, taken from the job's stored parameters when a job is present or from the parent issue
 * otherwise.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.velocity.VelocityManager;

import java.util.HashMap;
import java.util.Map;

import pl.com.tt.thescheduler.model.ExecutionData;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

import webwork.action.Action;

@Scanned
public class AssigneeFieldWrapper extends DefaultFieldWrapper {

    /**
     * Assignee placeholders written into the template context: -1 when the job's params hold no
     * assignee, -2 when the parent issue has no named assignee.
     */
    private static final String AUTOMATIC_ASSIGNEE_FOR_ISSUE = "-1";
    private static final String UNASSIGNED_ASSIGNEE_FOR_ISSUE = "-2";
    private static final String ASSIGNEE_FIELD_PARAMS_KEY = "assignee";
    private static final String ASSIGNEE_FIELD_CHECKBOX_PARAMS_KEY = "assignee-assigneeFieldType";

    private AssigneeSystemField assigneeSystemField;
    private VelocityManager velocityManager;
    private AvatarService avatarService;
    private UserManager userManager;

    /**
     * Builds a wrapper with no scheduled job, so sub-task rendering falls back to the parent
     * issue.
     */
    public AssigneeFieldWrapper(AssigneeSystemField assigneeSystemField, VelocityManager velocityManager, AvatarService avatarService, UserManager userManager) {
        this(assigneeSystemField, null, velocityManager, avatarService, userManager);
    }

    public AssigneeFieldWrapper(AssigneeSystemField assigneeSystemField, ScheduledJob scheduledJob, VelocityManager velocityManager, AvatarService avatarService, UserManager userManager) {
        super(assigneeSystemField, scheduledJob);
        this.assigneeSystemField = assigneeSystemField;
        this.velocityManager = velocityManager;
        this.avatarService = avatarService;
        this.userManager = userManager;
    }


    /**
     * Renders the system field in the aui theme, then embeds that HTML with the stored
     * AssigneeValue and the parent-assignee details in the AssigneeFieldWrapper.vm template. The
     * action is cast to I18nHelper, so it must implement that interface.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {

        Map<String, Object> displayParameters = new HashMap<>();
        displayParameters.put("theme", "aui");

        String assigneeFieldHtml = assigneeSystemField.getCreateHtml(fieldLayoutItem, operationContext, action, issue, displayParameters);
        //assigneeValue is filled in populateFromParams, populateFromIssue or populateDefaults
        AssigneeValue assigneeValueObject = (AssigneeValue) operationContext.getFieldValuesHolder().get("assigneeValue");

        boolean isIssueSubTask = issue.isSubTask();
        String assigneeFromParentName = "";
        String assigneeAvatarFromParent = "";
        String assigneeFromParentEmail = "";

        // Parent details are looked up only for sub-tasks; other issues get empty strings for
        // name, avatar and email.
        if (isIssueSubTask) {
            Issue issueParent = issue.getParentObject();
            // A job's stored parameters take precedence over the live parent issue, so the first
            // value under "assignee" is used even when a parent exists.
            if (scheduledJob != null) {
                Map<String, String[]> scheduledJobParams = scheduledJob.getScheduledIssue().getParamsAsStringArray();

                if (scheduledJobParams.get(ASSIGNEE_FIELD_PARAMS_KEY) != null) {
                    assigneeFromParentName = scheduledJobParams.get(ASSIGNEE_FIELD_PARAMS_KEY)[0];
                    assigneeFromParentEmail = getUserEmail(assigneeFromParentName);
                } else {
                    assigneeFromParentName = AssigneeFieldWrapper.AUTOMATIC_ASSIGNEE_FOR_ISSUE;
                }
                assigneeAvatarFromParent = getUserAvatar(assigneeFromParentName);

            } else if (issueParent != null) {
                assigneeFromParentName = getAssigneeFromParent(issueParent);
                assigneeAvatarFromParent = getUserAvatar(issueParent.getAssignee());
                assigneeFromParentEmail = getUserEmail(assigneeFromParentName);
            }
        }

        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("i18n", (I18nHelper) action);
        velocityContext.put("assigneeFieldHtml", assigneeFieldHtml);
        velocityContext.put("assigneeValue", assigneeValueObject);
        velocityContext.put("isSubTask", isIssueSubTask);
        velocityContext.put("assigneeFromParent", assigneeFromParentName);
        velocityContext.put("assigneeAvatarFromParent", assigneeAvatarFromParent);
        velocityContext.put("assigneeFromParentEmail", assigneeFromParentEmail);

        String fieldHtml = velocityManager.getBody("/templates/fields/", "AssigneeFieldWrapper.vm", velocityContext);
        return fieldHtml;
    }

    private String getUserEmail(String assigneeFromParentName) {
        String email = "";
        ApplicationUser assigneeFromParent = userManager.getUserByName(assigneeFromParentName);
        if (assigneeFromParent != null) {
            email = assigneeFromParent.getEmailAddress();
        }
        return email;
    }

    private String getAssigneeFromParent(Issue parentIssue) {
        String assigneeFromParentName;
        ApplicationUser parentAssignee = parentIssue.getAssignee();
        if (parentAssignee != null && parentAssignee.getName() != null) {
            assigneeFromParentName = parentAssignee.getName();
        } else {
            assigneeFromParentName = AssigneeFieldWrapper.UNASSIGNED_ASSIGNEE_FOR_ISSUE;
        }
        return assigneeFromParentName;
    }

    private String getUserAvatar(String userName) {
        ApplicationUser user = userManager.getUserByName(userName);
        return getUserAvatar(user);
}

    private String getUserAvatar(ApplicationUser user) {
        return avatarService.getAvatarAbsoluteURL(user, user, Avatar.Size.SMALL).toString();
    }

    /**
     * Ignores the caller's map and renders through the four-argument form, which always builds its
     * own aui display parameters.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldlayoutitem, OperationContext operationcontext, Action action, Issue issue, Map map) {
        String fieldHtml = getCreateHtml(fieldlayoutitem, operationcontext, action, issue);
        return fieldHtml;
    }

    /**
     * Fills the system field's values, then records the submitted assignee and type. The type is
     * NORMAL unless the checkbox parameter's first value equals "MANUAL_EXECUTOR"; e.g. params
     * {assignee=[jdoe], assignee-assigneeFieldType=[MANUAL_EXECUTOR]} give value "jdoe" with type
     * MANUAL_EXECUTOR.
     */
    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        assigneeSystemField.populateFromParams(fieldValuesHolder, params);
        AssigneeValue assigneeValueObject = new AssigneeValue();

        // Leaves the value as "" when the assignee parameter is missing or holds an empty array.
        if (params.containsKey(AssigneeFieldWrapper.ASSIGNEE_FIELD_PARAMS_KEY) && params.get(AssigneeFieldWrapper.ASSIGNEE_FIELD_PARAMS_KEY).length > 0) {
            assigneeValueObject.setAssigneeValue(params.get(ASSIGNEE_FIELD_PARAMS_KEY)[0]);
        }

        assigneeValueObject.setAssigneeType(AssigneeValue.AssigneeType.NORMAL);
        if (params.containsKey(AssigneeFieldWrapper.ASSIGNEE_FIELD_CHECKBOX_PARAMS_KEY)) {
            if (params.get(AssigneeFieldWrapper.ASSIGNEE_FIELD_CHECKBOX_PARAMS_KEY)[0].compareTo(AssigneeValue.AssigneeType.MANUAL_EXECUTOR.toString()) == 0) {
                assigneeValueObject.setAssigneeType(AssigneeValue.AssigneeType.MANUAL_EXECUTOR);
            }
        }

        fieldValuesHolder.put("assigneeValue", assigneeValueObject);

    }

    /**
     * Defaults to a NORMAL assignee with an empty value.
     */
    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        assigneeSystemField.populateDefaults(fieldValuesHolder, issue);

        AssigneeValue assigneeValueObject = new AssigneeValue();
        assigneeValueObject.setAssigneeType(AssigneeValue.AssigneeType.NORMAL);
        assigneeValueObject.setAssigneeValue("");
        fieldValuesHolder.put("assigneeValue", assigneeValueObject);

    }

    /**
     * Copies the assignee the system field put under "assignee" into the wrapper's value, using ""
     * when it holds none, and always marks it NORMAL.
     */
    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        assigneeSystemField.populateFromIssue(fieldValuesHolder, issue);
        String assigneeValue = (String) fieldValuesHolder.get("assignee");

        if (assigneeValue == null) {
            assigneeValue = "";
        }

        AssigneeValue assigneeValueObject = new AssigneeValue();
        assigneeValueObject.setAssigneeType(AssigneeValue.AssigneeType.NORMAL);
        assigneeValueObject.setAssigneeValue(assigneeValue);

        fieldValuesHolder.put("assigneeValue", assigneeValueObject);
    }

    /**
     * Expects "assigneeValue" to be in the holder already, put there by one of the populate
     * methods; otherwise the type check dereferences null.
     */
    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue mutableIssue, Map<String, Object> fieldValuesHolder, ExecutionData executionData) {
        // Runs the system field update first, so the manual-executor rule below can replace
        // whatever assignee it set.
        assigneeSystemField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);

        AssigneeValue assigneeValueObject = (AssigneeValue) fieldValuesHolder.get("assigneeValue");

        // Only a MANUAL_EXECUTOR type on a MANUAL run reassigns; the performer becomes the
        // assignee, and the stored value is updated to the performer's name.
        if (assigneeValueObject.getAssigneeType().equals(AssigneeValue.AssigneeType.MANUAL_EXECUTOR) && executionData.getExecutionType().equals(FireHistoryEntryEntity.ExecutionType.MANUAL)) {
            ApplicationUser mutableIssueReporter = executionData.getPerformer();
            mutableIssue.setAssignee(executionData.getPerformer());
            assigneeValueObject.setAssigneeValue(mutableIssueReporter.getName());
        }
    }

    /**
     * Assignee choice kept in the field values holder between populating, rendering and updating.
     */
    public static class AssigneeValue {

        /**
         * A bare instance starts as MANUAL_EXECUTOR, but each populate method here sets the type
         * explicitly.
         */
        public AssigneeType assigneeType = AssigneeType.MANUAL_EXECUTOR;
        public String assigneeValue = "";

        public AssigneeType getAssigneeType() {
            return assigneeType;
        }

        public String getAssigneeValue() {
            return assigneeValue;
        }

        public void setAssigneeType(AssigneeType assigneeType) {
            this.assigneeType = assigneeType;
        }

        public void setAssigneeValue(String assigneeValue) {
            this.assigneeValue = assigneeValue;
        }

        public enum AssigneeType {
            NORMAL, MANUAL_EXECUTOR
        }
    }


}
