/*
 * Lets users view and change the stored access settings (a lead flag plus lists of project roles,
 * users and groups) through a form action. The constructor loads the saved model once, and
 * doDefault copies its lead flag, group names and user keys into the picker fields.
 * doPreprocessSubmit checks the licence, reads the lead, role and group values from the request,
 * validates user keys and group names, and on success saves a new model through the service and
 * redirects back to the default view. The user picker is held internally as comma-separated user
 * keys, and its getter and setter translate to and from display names.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import pl.com.tt.thescheduler.beans.ProjectRoleBean;
import pl.com.tt.thescheduler.core.TheSchedulerManager;
import pl.com.tt.thescheduler.model.AccessGroup;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessRole;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.service.AccessManagerFormService;
import pl.com.tt.thescheduler.service.AccessManagerService;

import webwork.action.ActionContext;

@Scanned
public class AccessManager extends JiraWebActionSupport {

    private AccessManagerFormService accessManagerFormService;
    private TheSchedulerManager theSchedulerManager;
    private AccessManagerService accessManagerService;
    /**
     * Snapshot loaded in the constructor; doDefault and getProjectRoleBean read it, and the submit
     * path saves a separate local model without replacing this field.
     */
    private AccessManagerModel accessManager;
    private GroupManager groupManager;
    private ProjectRoleManager projectRoleManager;
    private UserManager userManager;

    private boolean lead = false;
    private String[] rolePicker;
    /**
     * Comma-separated user keys; starts empty so that splitting and joining never see null before
     * a setter runs.
     */
    private String multiUserPicker = "";
    private String[] groupPicker;

    public AccessManager(
            @ComponentImport GroupManager groupManager,
            @ComponentImport ProjectRoleManager projectRoleManager,
            @ComponentImport UserManager userManager,
            AccessManagerFormService accessManagerFormService,
            TheSchedulerManager theSchedulerManager,
            AccessManagerService accessManagerService
    ) {
        this.accessManagerFormService = accessManagerFormService;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.userManager = userManager;
        this.theSchedulerManager = theSchedulerManager;
        this.accessManagerService = accessManagerService;
        this.accessManager = accessManagerService.getAccessManager();
    }


    @Override
    public String doDefault() throws Exception {

        // Both branches return INPUT; the only difference is the added error message.
        lead = accessManager.isLead();

        groupPicker = getGroupNamesFromAccessGroupList(accessManager.getGroups());
        multiUserPicker = getMultiUserPickerFromAccessUserList(accessManager.getUsers());
        if (hasPermissions()) {
            return INPUT;
        } else {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-share-permission"));
            return INPUT;
        }
    }

    private String getMultiUserPickerFromAccessUserList(List<AccessUser> users) {
        if (users == null) {
            return "";
        }

        // Null entries and null keys are dropped, so users with keys "a", a null user and "b" give
        // "a, b".
        return users.stream().filter(Objects::nonNull).map(AccessUser::getUserKey).filter(Objects::nonNull).collect(Collectors.joining(", ")).trim();
    }

    private String[] getGroupNamesFromAccessGroupList(List<AccessGroup> groups) {
        if (groups == null) {
            return new String[0];
        }
        // Null entries and null names are skipped, so the array can be shorter than the list.
        return groups.stream().filter(Objects::nonNull).map(AccessGroup::getGroupName).filter(Objects::nonNull).toArray(String[]::new);
    }

    /**
     * Fields validation
     */

    private String getInvalidUserKeysfromUserPicker() {
        // Each comma-separated piece is trimmed only for the lookup; unknown pieces are joined
        // untrimmed, so "u1, x" with x unknown yields " x".
        return Arrays.stream(multiUserPicker.split(","))
                .filter(userKey -> userManager.getUserByKey(userKey.trim())==null)
                .collect(Collectors.joining(", "));
    }

    private boolean isGroupValid(){
        // allMatch is true for an empty array, so submitting no groups passes validation.
        return Arrays.stream(groupPicker).allMatch(
                groupKey -> groupManager.groupExists(groupKey.trim())
        );
    }

    public void validateFormFields(){
        String usersError = getInvalidUserKeysfromUserPicker();
        // An empty result means every key resolved to a user.
        if (!usersError.equals("")){
            addError("userValidation", getText("pl.com.tt.thescheduler.errors.invalid-specified-value", usersError));
        }

        if (!isGroupValid()){
            addError("groupValidation", getText("pl.com.tt.thescheduler.errors.invalid-value"));
        }

    }

    public String getStringFromTable(String[] array){
        // Strips the brackets Arrays.toString adds: ["lead"] becomes "lead", ["lead", "x"] becomes
        // "lead, x", and null becomes "null", so only a single "lead" value sets the flag.
        String returned = Arrays.toString(array);
        return returned.replaceAll("^\\[|\\]$", "");
    }

    /**
     * Action performed when clicking 'save' button. Redirects to default Action.
     */
    public String doPreprocessSubmit() {

        // The licence is checked before anything is read from the request, so an invalid licence
        // leaves all fields unchanged.
        if (!theSchedulerManager.isLicenseValid()) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return ERROR;
        }
        HttpServletRequest request = ActionContext.getRequest();
        String leadString = getStringFromTable(request.getParameterValues("lead"));
        lead = leadString.equals("lead");

        // Missing parameters become empty arrays so validation and the streams below get no null;
        // multiUserPicker is not read here and holds whatever setMultiUserPicker last stored.
        rolePicker = request.getParameterValues("roles");
        if (rolePicker == null) {
            rolePicker = new String[0];
        }

        groupPicker = request.getParameterValues("multiGroups");
        if (groupPicker == null) {
            groupPicker = new String[0];
        }

        if (hasPermissions()) {
            validateFormFields();
            // Either field errors or action-level messages block saving.
            if (!getHasErrorMessages() && !getHasErrors()) {
                // Each role value must parse as a long; a non-numeric value throws
                // NumberFormatException here.
                List<AccessRole> newRoles = Arrays.stream(rolePicker)
                        .map(roleId -> new AccessRole(Long.parseLong(roleId))).collect(Collectors.toList());
                List<AccessGroup> newGroups = Arrays.stream(groupPicker).map(AccessGroup::new).collect(Collectors.toList());
                List<AccessUser> newUsers = new ArrayList<>();
                if (multiUserPicker != null && !multiUserPicker.isEmpty()) {
                    // Pieces are checked for emptiness before trimming, so "a,,b" skips the empty
                    // middle piece.
                    newUsers = Arrays.stream(multiUserPicker.split(","))
                            .filter(userKey -> !StringUtils.isEmpty(userKey)).map(serKey -> new AccessUser(serKey.trim()))
                            .collect(Collectors.toList());
                }
                    AccessManagerModel accessManager = new AccessManagerModel(
                            lead,
                            newRoles,
                            newUsers,
                            newGroups
                    );
                // The whole stored model is replaced by the submitted lead flag, roles, users and
                // groups.
                accessManagerService.update(accessManager);
                return getRedirect("/secure/AccessManager!default.jspa");
            }
            // On validation errors the form is shown again with the submitted values and the
            // messages added above.
            return INPUT;
        } else {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-bulk-share-permission"));
            return ERROR;
        }
    }

    public boolean hasPermissions() {
        return true;
    }

    public boolean isLead() {
        return lead;
    }

    public void setLead(boolean lead) {
        this.lead = lead;
    }

    /**
     * Used in the UI to show user name instead of user key
     */

    public String getMultiUserPicker() {
        return accessManagerFormService.getStringOfUserNameFromUserKeyString(multiUserPicker);
    }

    /**
     * Used when we submit a form to store the key instead of a display name
     */

    public void setMultiUserPicker(String multiUserPicker) {
        // Validation and saving both work on the key string produced here, so this conversion must
        // have run before doPreprocessSubmit.
        this.multiUserPicker = accessManagerFormService.getStringOfUserKeyFromUserNameString(multiUserPicker);
    }

    public List<ProjectRoleBean> getProjectRoleBean() {
        // The checked state comes from the stored model, not from the submitted rolePicker, so a
        // form shown again after failed validation marks the saved roles.
        Set<Long> roleList = accessManager.getRoles().stream().map(AccessRole::getRoleId).collect(Collectors.toSet());
        return projectRoleManager.getProjectRoles().stream()
                .filter(Objects::nonNull)
                .map(projectRole -> new ProjectRoleBean(projectRole, roleList.contains(projectRole.getId())))
                .collect(Collectors.toList());
    }

    public String[] getRolePicker() {
        return rolePicker;
    }

    public void setRolePicker(String[] rolePicker) {
        this.rolePicker = rolePicker;
    }

    public String[] getGroupPicker() {
        return groupPicker;
    }

    public void setGroupPicker(String[] groupPicker) {
        this.groupPicker = groupPicker;
    }
}
