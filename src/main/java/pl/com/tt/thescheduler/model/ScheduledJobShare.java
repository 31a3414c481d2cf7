/*
 * Mutable model of who a scheduled job is shared with: an everyone flag, a lead flag, and lists of
 * roles, users and groups. It can start empty, be assembled from given values, or be converted
 * from a ScheduledJobShareEntity. In the entity case, each shared role, user and group entity is
 * wrapped in its model counterpart and placed in fresh lists.
 */
package pl.com.tt.thescheduler.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.com.tt.thescheduler.model.ao.ScheduledJobShareEntity;
import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;
import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;
import pl.com.tt.thescheduler.model.ao.SharedUserEntity;

@Getter
@Setter
@ToString
public class ScheduledJobShare {
    private Integer id;
    private boolean everyone;
    private boolean lead;
    private List<SharedRole> roles;
    private List<SharedUser> users;
    private List<SharedGroup> groups;

    /**
     * The lists start empty and mutable, so entries can be added at once, and both flags default
     * to false.
     */
    public ScheduledJobShare() {
        this.roles = new ArrayList<>();
        this.users = new ArrayList<>();
        this.groups = new ArrayList<>();
    }

    /**
     * The lists are stored by reference, not copied, so the caller's later changes show up here. A
     * null everyone or lead throws NullPointerException when it is unboxed into the primitive
     * fields.
     */
    public ScheduledJobShare(Integer id, Boolean everyone, Boolean lead, List<SharedRole> roles, List<SharedUser> users, List<SharedGroup> groups) {
        this.id = id;
        this.everyone = everyone;
        this.lead = lead;
        this.roles = roles;
        this.users = users;
        this.groups = groups;
    }

    public ScheduledJobShare(ScheduledJobShareEntity entity) {
        this.id = entity.getID();
        this.everyone = entity.isEveryone();
        this.lead = entity.isLead();
        this.roles = new ArrayList<>();
        this.users = new ArrayList<>();
        this.groups = new ArrayList<>();

        for (SharedRoleEntity shareRoleEntity : entity.getSharedRoles()) {
            this.roles.add(new SharedRole(shareRoleEntity));
        }

        for (SharedUserEntity shareUserEntity : entity.getSharedUsers()) {
            this.users.add(new SharedUser(shareUserEntity));
        }

        for (SharedGroupEntity sharedGroupEntity : entity.getSharedGroups()) {
            this.groups.add(new SharedGroup(sharedGroupEntity));
        }
    }
}
