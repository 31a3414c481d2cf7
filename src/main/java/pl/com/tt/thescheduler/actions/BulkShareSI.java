/*
 * Lets a user change who a batch of scheduled jobs is shared with, in two requests on one action.
 * doDefault turns the comma-separated job IDs into loaded jobs. It checks the license and each
 * job's permission, stores the list in the form context under "selected" and keeps the referer
 * before rendering the form. doExecute reads that list back along with the submitted checkboxes
 * and pickers. It validates the users and groups, then either replaces each job's share or merges
 * the new entries into it, saves it through ScheduledJobService and redirects to the referer.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.beans.ProjectRoleBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.SharedGroup;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.SharedUser;
import pl.com.tt.thescheduler.service.AccessManagerFormService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import webwork.action.ActionContext;

/**
 * Web action behind the bulk share form; its getters and setters feed the view and are bound from
 * request parameters.
 */
@Scanned
public class BulkShareSI extends TheSchedulerFormSupport {
    /**
     * Filled only by getSelected in doDefault; doExecute reads its list from the form context
     * instead.
     */
    List<ScheduledJob> selectedSJs;
    private TheSchedulerManager theSchedulerManager;
    private ScheduledJobService scheduledJobService;
    private AccessManagerFormService accessManagerFormService;
    private GroupManager groupManager;
    private UserManager userManager;
    private final PermissionService permissionService;

    /**
     * Comma-separated numeric job IDs bound from the request, parsed by getSelected.
     */
    private String selectedForShare;
    /**
     * These three flags are overwritten from raw request parameters on every doExecute call,
     * whatever the setters stored.
     */
    private boolean overrideShare = false;
    private boolean lead = false;
    private boolean everyone = false;
    /**
     * One unchecked ProjectRoleBean per non-null project role, built once in the constructor for
     * the view.
     */
    private ArrayList<ProjectRoleBean> projectRoleBeanList;
    private String[] rolePicker;
    /**
     * Holds user keys, not names: setMultiUserPicker converts names to keys on the way in.
     */
    private String multiUserPicker = "";
    private String[] groupPicker;
    /**
     * Count of selected jobs shown by the view, set in both phases.
     */
    private int selectedAmount = 0;

    // =================================================================================================================
    // JIRA RELATED
    // =================================================================================================================

    @Autowired
    public BulkShareSI(@ComponentImport PageBuilderService pbs,
            @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
            @ComponentImport GroupManager groupManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport ProjectRoleManager projectRoleManager,
            @ComponentImport UserManager userManager,
            AccessManagerFormService accessManagerFormService, TheSchedulerManager theSchedulerManager,
            ScheduledJobService scheduledJobService, PermissionService permissionService) {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.accessManagerFormService = accessManagerFormService;
        this.theSchedulerManager = theSchedulerManager;
        this.scheduledJobService = scheduledJobService;
        this.permissionService = permissionService;

        projectRoleBeanList = new ArrayList<>();
        Collection<ProjectRole> projectRole = projectRoleManager.getProjectRoles();
        for (ProjectRole role : projectRole) {
            if (role != null) {
                projectRoleBeanList.add(new ProjectRoleBean(role, false));
            }
        }
    }

    @Override
    public String doDefault() throws Exception {
        // The license is checked before any job is looked up, so a disabled feature never touches
        // stored jobs.
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }
        // A non-numeric ID token makes Integer.parseInt throw; IDs whose read returns null are
        // dropped without an error.
        getSelected();
        if (getHasAnyErrors()) {
            return ERROR;
        }
        // One job failing the check aborts the whole bulk operation before the form is shown.
        for (ScheduledJob selectedSJ : selectedSJs) {
            if (!permissionService.isAdminOrProjectAdministerOrCreator(getLoggedInUser(), selectedSJ)) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-bulk-share-permission"));
                return ERROR;
            }
        }

        // The form context carries the list into the submit request, where doExecute reads key
        // "selected".
        getFormContext().put("selected", selectedSJs);
        selectedAmount = selectedSJs.size();
        getFormContext().put("selected", selectedSJs);

        // The referer is kept so both cancel and a successful submit return to the page the user
        // came from.
        HttpServletRequest httpServletRequest = ActionContext.getRequest();
        String referer = httpServletRequest.getHeader("referer");
        setReferer(referer);

        // The parent's result is ignored; INPUT is returned so the form renders.
        super.doDefault();

        return INPUT;
    }

    /**
     * Joins values by stripping the brackets from Arrays.toString: {"lead"} gives "lead",
     * {"a","b"} gives "a, b", and a null array gives "null".
     */
    public String getStringFromTable(String[] array) {
        String returned = "";
        returned = (Arrays.toString(array));
        return returned.replaceAll("^\\[|\\]$", "");
    }

    /**
     * Returns the first trimmed key that resolves to no user, or "" when every key resolves; the
     * caller treats "" as valid.
     */
    private String isUserValid() {
        for (String userKey : multiUserPicker.split(",")) {
            if (userManager.getUserByKey(userKey.trim()) == null) {
                return userKey.trim();
            }
        }
        return "";
    }

    /**
     * A null picker counts as valid; each name is trimmed before the existence check.
     */
    private boolean isGroupValid() {
        if (groupPicker != null) {
            for (String groupName : groupPicker) {
                if (!groupManager.groupExists(groupName.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Errors are keyed by field name so the form can show them next to the matching picker.
     */
    public void validateFormFields() {
        String usersError = isUserValid();
        if (!usersError.equals(new String(""))) {
            addError("userValidation", getText("pl.com.tt.thescheduler.errors.invalid-specified-value", usersError));
        }
        if (!isGroupValid()) {
            addError("groupValidation", getText("pl.com.tt.thescheduler.errors.invalid-value"));
        }
    }

    @Override
    protected String doExecute() throws Exception {
        // Cancel is handled before the license check, so the user can always leave the form.
        if ("cancel".equalsIgnoreCase(getAction())) {
            String referer = getReferer();
            return getRedirect(referer);
        }
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }
        // The list was put there by doDefault; it is null if the form context no longer holds it,
        // which leads to the not-selected error below.
        List<ScheduledJob> selected = (List<ScheduledJob>) getFormContext().get("selected");
        selectedAmount = selected == null ? 0 : selected.size();

        HttpServletRequest request = ActionContext.getRequest();

        // An unchecked checkbox sends no parameter, so the string becomes "null" and the flag
        // false; a checked one gives "everyone" and true.
        String everyoneString = getStringFromTable(request.getParameterValues("everyone"));
        if (everyoneString.equals("everyone")) {
            everyone = true;
        }
        else {
            everyone = false;
        }

        String leadString = getStringFromTable(request.getParameterValues("lead"));
        if (leadString.equals("lead")) {
            lead = true;
        }
        else {
            lead = false;
        }

        // Override is on only when the parameter's value is exactly "true".
        String overrideString = getStringFromTable(request.getParameterValues("overrideShare"));
        if (overrideString.equals("true")) {
            overrideShare = true;
        }
        else {
            overrideShare = false;
        }

        // Absent pickers become empty arrays so the loops below add nothing instead of failing.
        rolePicker = request.getParameterValues("roles");
        if (rolePicker == null) {
            rolePicker = new String[0];
        }
        groupPicker = request.getParameterValues("multiGroups");
        if (groupPicker == null) {
            groupPicker = new String[0];
        }

        if (selected == null || selected.isEmpty()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.si-not-selected"));
            return ERROR;
        }

        // Jobs are handled one at a time, so if a later job fails the permission check or
        // validation, jobs earlier in the loop stay updated.
        for (ScheduledJob selectedSJ : selected) {
            if (!permissionService.isAdminOrProjectAdministerOrCreator(getLoggedInUser(), selectedSJ)) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-bulk-share-permission"));
                return ERROR;
            }
            validateFormFields();
            if (getHasErrorMessages() || getHasErrors()) {
                return INPUT;
            }

            selectedSJ.getShare();
            List<SharedRole> newRoles = new ArrayList<>();
            List<SharedUser> newUsers = new ArrayList<>();
            List<SharedGroup> newGroups = new ArrayList<>();

            // Each role value must be a numeric ID, or Long.parseLong throws
            // NumberFormatException.
            for (String roleId : rolePicker) {
                newRoles.add(new SharedRole(Long.parseLong(roleId)));
            }

            for (String groupName : groupPicker) {
                newGroups.add(new SharedGroup(groupName));
            }

            if (multiUserPicker != null && !multiUserPicker.isEmpty()) {
                // The stored key string is split on a comma followed by a space.
                for (String userKey : multiUserPicker.split(", ")) {
                    newUsers.add(new SharedUser(userKey));
                }
            }
            ScheduledJobShare scheduledJobShare;
            // Override builds a fresh share holding only the submitted values, dropping everything
            // the job shared before.
            if (overrideShare) {
                scheduledJobShare = new ScheduledJobShare(null, everyone, lead, newRoles, newUsers, newGroups);
            }
            else {
                // The merge edits the job's current share object: flags are OR-ed and lists are
                // unioned. It can only add access, never remove it.
                scheduledJobShare = selectedSJ.getShare();
                scheduledJobShare.setLead(scheduledJobShare.isLead() || lead);
                scheduledJobShare.setEveryone(scheduledJobShare.isEveryone() || everyone);
                scheduledJobShare.setRoles(joinRoles(scheduledJobShare.getRoles(), newRoles));
                scheduledJobShare.setUsers(joinUsers(scheduledJobShare.getUsers(), newUsers));
                scheduledJobShare.setGroups(joinGroups(scheduledJobShare.getGroups(), newGroups));
            }
            scheduledJobService.updateScheduledJobShare(selectedSJ, scheduledJobShare);
        }
        String referer = getReferer();
        // The form context is cleared only after every job is saved, so the selection is not
        // reused by a later submit.
        removeFormContext();
        return getRedirect(referer);
    }

    /**
     * Keeps every entry of first as is, then appends entries of second whose role ID is not yet in
     * the result. first [1,2] and second [2,3] give [1,2,3]. second [3,3] adds 3 once because each
     * check scans the growing result.
     */
    private List<SharedRole> joinRoles(List<SharedRole> first, List<SharedRole> second) {
        List<SharedRole> joined = new ArrayList<>();
        joined.addAll(first);
        for (SharedRole role : second) {
            Boolean contains = false;
            for (SharedRole roleToAdd : joined) {
                if (role.getRoleId().equals(roleToAdd.getRoleId())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                joined.add(role);
            }
        }
        return joined;
    }

    /**
     * Same union as joinRoles, matched by user key.
     */
    private List<SharedUser> joinUsers(List<SharedUser> first, List<SharedUser> second) {
        List<SharedUser> joined = new ArrayList<>();
        joined.addAll(first);
        for (SharedUser user : second) {
            Boolean contains = false;
            for (SharedUser userToAdd : joined) {
                if (user.getUserKey().equals(userToAdd.getUserKey())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                joined.add(user);
            }
        }
        return joined;
    }

    /**
     * Same union as joinRoles, matched by group name.
     */
    private List<SharedGroup> joinGroups(List<SharedGroup> first, List<SharedGroup> second) {
        List<SharedGroup> joined = new ArrayList<>();
        joined.addAll(first);
        for (SharedGroup group : second) {
            Boolean contains = false;
            for (SharedGroup groupToAdd : joined) {
                if (group.getGroupName().equals(groupToAdd.getGroupName())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                joined.add(group);
            }
        }
        return joined;
    }

    /**
     * "4,7" loads job 4 and then job 7, in the order the IDs appear.
     */
    private void getSelected() {
        selectedSJs = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(selectedForShare, ",");
        while (st.hasMoreTokens()) {
            int sjID = Integer.parseInt(st.nextToken());
            ScheduledJob si = scheduledJobService.read(sjID);
            if (si != null) {
                selectedSJs.add(si);
            }
        }
    }

    public void setSelectedForShare(String selectedForShare) {
        this.selectedForShare = selectedForShare;
    }

    public int getSelectedAmount() {
        return selectedAmount;
    }

    public void setSelectedAmount(int selectedAmount) {
        this.selectedAmount = selectedAmount;
    }

    /**
     * Reads "mutableIssue" from the form context; this class never stores that key.
     */
    public MutableIssue getMutableIssue() {
        return (MutableIssue) getFormContext().get("mutableIssue");
    }

    public boolean isLead() {
        return lead;
    }

    public void setLead(boolean lead) {
        this.lead = lead;
    }

    /**
     * These accessors bind the overrideShare field, which doExecute still overwrites from the
     * "overrideShare" parameter.
     */
    public boolean isOverideShare() {
        return overrideShare;
    }

    public void setOverideShare(boolean overideShare) {
        this.overrideShare = overideShare;
    }

    /**
     * Converts the stored keys back to user names for display, mirroring the setter.
     */
    public String getMultiUserPicker() {
        return accessManagerFormService.getStringOfUserNameFromUserKeyString(multiUserPicker);
    }

    public void setMultiUserPicker(String multiUserPicker) {
        this.multiUserPicker = accessManagerFormService.getStringOfUserKeyFromUserNameString(multiUserPicker);
    }

    /**
     * Role list built in the constructor, exposed to the view.
     */
    public ArrayList<ProjectRoleBean> getProjectRoleBean() {
        return projectRoleBeanList;
    }

    public void setProjectRoleBean(ArrayList<ProjectRoleBean> projectRoleBean) {
        this.projectRoleBeanList = projectRoleBean;
    }

    /**
     * Set by request binding or by doExecute, which replaces a missing parameter with an empty
     * array.
     */
    public String[] getGroupPicker() {
        return groupPicker;
    }

    public void setGroupPicker(String[] groupsPicker) {
        this.groupPicker = groupsPicker;
    }

}
