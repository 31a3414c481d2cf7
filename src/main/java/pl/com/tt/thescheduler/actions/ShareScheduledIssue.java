/*
 * Web form for editing who a scheduled job is shared with: everyone, the project lead, project
 * roles, users and groups. doDefault checks the license and the caller's right to share, then
 * loads the job's current share settings into the form fields through initialize.
 * doPreprocessSubmit reads the submitted checkboxes and pickers and validates users and groups. On
 * success it replaces the job's share and redirects to the stored referer; on validation errors it
 * rebuilds the form from the submitted values. Users are held as user keys inside the action and
 * are converted to and from user names only in the multi-user picker accessors.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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
import pl.com.tt.thescheduler.service.IssueFieldParamService;
import pl.com.tt.thescheduler.service.PermissionService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

import webwork.action.ActionContext;

@Scanned
public class ShareScheduledIssue extends TheSchedulerFormSupport
{

    private TheSchedulerManager theSchedulerManager;
    private ScheduledJobService scheduledJobService;
    private AccessManagerFormService accessManagerFormService;
    private final PermissionService permissionService;
    /**
     * Id of the scheduled job being shared; it also forms the key of the session entry removed
     * after a successful save.
     */
    private Integer scheduledIssueId;
    private String scheduledIssueName;
    private String owner;
    private String ownerFullName;
    private String ownerAvatar;
    private boolean lead = false;
    private boolean everyone = false;
    /**
     * One bean for each project role known to Jira, each flagged with whether the job is shared
     * with that role; initialize rebuilds it.
     */
    private ArrayList<ProjectRoleBean> projectRoleBeanList = new ArrayList<ProjectRoleBean>();
    private String[] rolePicker;
    /**
     * User keys joined by ", "; starts empty rather than null.
     */
    private String multiUserPicker = "";
    private String[] groupPicker;
    private AvatarService avatarService;
    private GroupManager groupManager;
    private ProjectRoleManager projectRoleManager;
    private UserManager userManager;
    private IssueFieldParamService issueFieldParamHelper;
    private ProjectManager projectManager;

    @Autowired
    public ShareScheduledIssue(@ComponentImport AvatarService avatarService,
                               @ComponentImport PageBuilderService pbs,
                               @ComponentImport FieldsResourceIncluder fieldResourceIncluder,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                               @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
                               @ComponentImport ProjectRoleManager projectRoleManager,
                               @ComponentImport UserManager userManager,
                               @ComponentImport ProjectManager projectManager,
                               TheSchedulerManager theSchedulerManager,
                               ScheduledJobService scheduledJobService,
                               IssueFieldParamService issueFieldParamHelper,
                               AccessManagerFormService accessManagerFormService,
                               PermissionService permissionService)
    {
        super(jiraAuthenticationContext, fieldScreenRendererFactory, pbs, fieldResourceIncluder);
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.avatarService = avatarService;
        this.theSchedulerManager = theSchedulerManager;
        this.scheduledJobService = scheduledJobService;
        this.issueFieldParamHelper = issueFieldParamHelper;
        this.accessManagerFormService = accessManagerFormService;
        this.permissionService = permissionService;
    }

    public String doDefault() throws Exception
    {
        // An invalid license stops the form before any job is read.
        if(!theSchedulerManager.isLicenseValid()){
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.license.disabled-feature"));
            return "error";
        }
        HttpServletRequest httpServletRequest = ActionContext.getRequest();
        String referer = httpServletRequest.getHeader("referer");
        // Kept in the form context so that cancel and a successful save can return to the page the
        // user came from.
        setReferer(referer);

        // Without an id, the form is shown with its default field values.
        if (scheduledIssueId != null)
        {
            ScheduledJob scheduledJob = scheduledJobService.read(scheduledIssueId);
            // The permission service decides whether the logged-in user may share this job; a
            // refusal gives the "error" result.
            if(!permissionService.isAdminOrProjectAdministerOrCreator(getLoggedInUser(), scheduledJob)) {
                getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-share-permission"));
                return "error";
            }
            ScheduledJobShare scheduledJobShare = scheduledJob.getShare();
            everyone = scheduledJobShare.isEveryone();
            lead = scheduledJobShare.isLead();
            // Passing null for roles, users and groups makes initialize take all three from the
            // stored share.
            this.initialize(scheduledJob, null, null, null);
        }

        if (hasPermissions())
        {
            return "success";
        }
        else
        {
            return "permissionviolation";
        }
    }

    /**
     * Fills the form fields from a job. Roles, users and groups are each taken from the argument
     * when it is non-null, and otherwise from the job's saved share. This lets the same method
     * serve both the first display and the redisplay after a failed submit. Owner fields are set
     * only when the job's creator resolves to a user.
     */
    public void initialize(ScheduledJob scheduledJob, String roles[], String users, String groups[])
    {
        scheduledIssueName = scheduledJob.getName();

        ApplicationUser ownerUser = issueFieldParamHelper.getSJCreator(scheduledJob);
        if(ownerUser != null) {
            owner = scheduledJob.getCreatedBy();
            ownerFullName = ownerUser.getDisplayName();
            // Small avatar URL of the creator, as seen by the creator.
            ownerAvatar = avatarService.getAvatarAbsoluteURL(ownerUser, ownerUser, Avatar.Size.SMALL).toString();
        }

        Collection<ProjectRole> projectRole = projectRoleManager.getProjectRoles();
        projectRoleBeanList = new ArrayList<ProjectRoleBean>();

        List<Long> roleList = new ArrayList<Long>();
        if (roles != null) {
            for (String role : roles) {
                // Submitted role ids arrive as strings; a non-numeric one throws
                // NumberFormatException.
                roleList.add(Long.valueOf(Long.parseLong(role)));
            }
        }
        else {
            for (SharedRole sharedRole : scheduledJob.getShare().getRoles()) {
                roleList.add(sharedRole.getRoleId());
            }
        }

        for (ProjectRole role : projectRole)
        {
            // Every role in Jira gets a bean, selected when its id is in roleList. For example,
            // roles 10000 and 10002 with roleList [10002] give one unchecked bean and one checked
            // bean.
            projectRoleBeanList.add(new ProjectRoleBean(role, roleList.contains(role.getId())));
        }

        if (users != null)
        {
            multiUserPicker = users;
        }
        else{
            StringBuilder userBuilder = new StringBuilder();
            List<SharedUser> sharedUsers = scheduledJob.getShare().getUsers();

            // Joins keys with ", ", adding the separator only between items: keys a and b give "a,
            // b", one key gives "a", and no keys give an empty string.
            for(int i = 0; i < scheduledJob.getShare().getUsers().size(); i++) {
                userBuilder.append(sharedUsers.get(i).getUserKey());

                if (i + 1 < sharedUsers.size()) {
                    userBuilder.append(", ");
                }
            }
            multiUserPicker = userBuilder.toString();
        }

        if (groups != null)
        {

            groupPicker = groups;
        }
        else
        {
            List<String> groupList = new ArrayList<String>();
            for (SharedGroup sharedGroup : scheduledJob.getShare().getGroups())
            {
                groupList.add(sharedGroup.getGroupName());
            }
            // Stored group names become the array used to preselect the group picker.
            groupPicker = groupList.toArray(new String[groupList.size()]);
        }
    }

    /**
     * Returns the first entry that does not resolve to a user by key, trimmed, or an empty string
     * when every entry resolves. Entries are split on commas and trimmed, so "a, b" checks a and
     * b.
     */
    private String isUserValid()
    {

        for (String userName : multiUserPicker.split(","))
        {
            if (userManager.getUserByKey(userName.trim()) == null)
                return userName.trim();
        }
        return "";
    }

    /**
     * False as soon as one trimmed group name does not exist; a null picker counts as valid.
     */
    private boolean isGroupValid()
    {
        if (groupPicker != null)
        {

            for (String groupKey : groupPicker)
            {
                if (!groupManager.groupExists(groupKey.trim()))
                    return false;
            }
        }

        return true;
    }

    public void validateFormFields()
    {
        String usersError = isUserValid();
        // A non-empty result names the unknown user, and that name is put into the error text.
        if (!usersError.equals(new String("")))
        {
            addError("userValidation", getText("pl.com.tt.thescheduler.errors.invalid-specified-value", usersError));
        }

        boolean groupError = isGroupValid();
        if (!groupError)
        {
            addError("groupValidation", getText("pl.com.tt.thescheduler.errors.invalid-value"));
        }
    }

    public String getStringFromTable(String[] array)
    {
        String returned = "";
        returned = Arrays.toString(array);
        // Flattens a parameter array to text: ["everyone"] becomes "[everyone]" and then
        // "everyone"; ["a","b"] becomes "a, b"; a null array becomes "null".
        return returned.replaceAll("^\\[|\\]$", "");
    }

    public String doPreprocessSubmit()
    {
        // Cancel skips the permission check and validation and goes straight back to the stored
        // referer.
        if ("cancel".equalsIgnoreCase(getAction())) {
            String referer = getReferer();
            return getRedirect(referer);
        }

        ScheduledJob scheduledJob = scheduledJobService.read(scheduledIssueId);
        // Checked again on submit, since this method does not go through doDefault.
        if(!permissionService.isAdminOrProjectAdministerOrCreator(getLoggedInUser(), scheduledJob)) {
            getErrorMessages().add(getText("pl.com.tt.thescheduler.errors.no-share-permission"));
            return "error";
        }

        HttpServletRequest request  = ActionContext.getRequest();
        String everyoneString = getStringFromTable(request.getParameterValues("everyone"));
        // The checkbox counts as ticked only when exactly one value, equal to its name, was sent.
        // An absent parameter flattens to "null" and clears the flag.
        if (everyoneString.equals("everyone")) {
            everyone = true;
        } else {
            everyone = false;
        }

        String leadString = getStringFromTable(request.getParameterValues("lead"));
        if(leadString.equals("lead")) {
            lead = true;
        } else {
            lead = false;
        }

        rolePicker = request.getParameterValues("roles");
        // Absent pickers become empty arrays, so the save loop and initialize see an empty
        // selection instead of null.
        if (rolePicker == null)
        {
            rolePicker = new String[0];
        }

        groupPicker = request.getParameterValues("multiGroups");
        if (groupPicker == null)
        {
            groupPicker = new String[0];
        }

        if (hasPermissions())
        {
            validateFormFields();

            // Saving goes ahead only when neither validation nor any earlier step recorded an
            // error.
            if (!getHasErrorMessages() && !getHasErrors())
            {
                List<SharedRole> newRoles = new ArrayList<SharedRole>();
                List<SharedGroup> newGroups = new ArrayList<SharedGroup>();
                List<SharedUser> newUsers = new ArrayList<SharedUser>();

                for (String roleId : rolePicker)
                {
                    newRoles.add(new SharedRole(Long.valueOf(Long.parseLong(roleId))));
                }

                for (String groupName : groupPicker)
                {
                    newGroups.add(new SharedGroup(groupName));
                }

                if (multiUserPicker != null && !multiUserPicker.isEmpty())
                {
                    // Split on ", " to match the separator initialize uses when joining keys.
                    for (String userKey : multiUserPicker.split(", "))
                    {
                        newUsers.add(new SharedUser(userKey));
                    }
                }

                // Built fresh from the submitted values with a null id, then handed to the service
                // together with the job.
                ScheduledJobShare scheduledJobShare = new ScheduledJobShare(null, everyone, lead, newRoles, newUsers, newGroups);
                scheduledJobService.updateScheduledJobShare(scheduledJob, scheduledJobShare);

                String referer = getReferer();
                Map<String, Object> sessionMap = ActionContext.getSession();
                // Drops the session form context stored under the scheduled issue id before
                // redirecting.
                sessionMap.remove("formContext_" + scheduledIssueId);
                return getRedirect(referer);
            }
        }
        // Reached when validation failed: the form is redrawn with the submitted roles, users and
        // groups rather than the saved ones.
        this.initialize(scheduledJob, rolePicker, multiUserPicker, groupPicker);
        return "success";
    }

    public boolean hasPermissions()
    {
        return true;
    }

    public boolean isLead() {
        return lead;
    }

    public void setLead(boolean lead) {
        this.lead = lead;
    }

    public String[] getGroupPicker()
    {
        return groupPicker;
    }

    public void setGroupPicker(String[] groupPicker)
    {
        this.groupPicker = groupPicker;
    }

    public String getMultiUserPicker()
    {
        // Converts the stored user keys to user names for display.
        return accessManagerFormService.getStringOfUserNameFromUserKeyString(multiUserPicker);
    }

    public void setMultiUserPicker(String multiUserPicker)
    {
        // Converts submitted user names to user keys before storing them.
        this.multiUserPicker = accessManagerFormService.getStringOfUserKeyFromUserNameString(multiUserPicker);
    }

    public ArrayList<ProjectRoleBean> getProjectRoleBean()
    {
        return projectRoleBeanList;
    }

    public void setProjectRoleBean(ArrayList<ProjectRoleBean> projectRoleBean)
    {
        this.projectRoleBeanList = projectRoleBean;
    }

    public String getScheduledIssueName()
    {
        return scheduledIssueName;
    }

    public void setScheduledIssueName(String scheduledIssueName)
    {
        this.scheduledIssueName = scheduledIssueName;
    }

    public boolean isEveryone() {
        return everyone;
    }
    public void setEveryone(boolean everyone) {

        this.everyone = everyone;
    }
    public Integer getScheduledIssueId()
    {
        return scheduledIssueId;
    }
    public void setScheduledIssueId(Integer scheduledIssueId)
    {
        this.scheduledIssueId = scheduledIssueId;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(final String owner)
    {
        this.owner = owner;
    }

    public String getOwnerFullName()
    {
        return ownerFullName;
    }

    public void setOwnerFullName(final String ownerFullName)
    {
        this.ownerFullName = ownerFullName;
    }

    public String getOwnerAvatar()
    {
        return ownerAvatar;
    }

    public void setOwnerAvatar(final String ownerAvatar)
    {
        this.ownerAvatar = ownerAvatar;
    }
}
