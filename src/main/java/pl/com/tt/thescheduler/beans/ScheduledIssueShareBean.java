/*
 * Carries the sharing settings held by ScheduledIssueBean: two flags plus lists of roles, users
 * and groups, each set on its own and mapped to JSON through the accessors.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class ScheduledIssueShareBean {
    private boolean everyone;
    private boolean lead;
    private List<String> roles;
    private List<SharedUserBean> users;
    private List<String> groups;

    public ScheduledIssueShareBean() {
    }

    public boolean isEveryone() {
        return this.everyone;
    }

    public boolean isLead() {
        return this.lead;
    }

    public List<String> getRoles() {
        return this.roles;
    }

    public List<SharedUserBean> getUsers() {
        return this.users;
    }

    public List<String> getGroups() {
        return this.groups;
    }

    public void setEveryone(final boolean everyone) {
        this.everyone = everyone;
    }

    public void setLead(final boolean lead) {
        this.lead = lead;
    }

    public void setRoles(final List<String> roles) {
        this.roles = roles;
    }

    public void setUsers(final List<SharedUserBean> users) {
        this.users = users;
    }

    public void setGroups(final List<String> groups) {
        this.groups = groups;
    }
}
