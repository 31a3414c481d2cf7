/*
 * Model of one role a scheduled job is shared with, built from a bare role id, which leaves id
 * null, or from its stored entity.
 */
package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;

@Getter
@Setter
@ToString
public class SharedRole {
    private Integer id;
    private Long roleId;

    public SharedRole(Long roleId) {
        this.roleId = roleId;
    }

    public SharedRole(SharedRoleEntity sharedRoleEntity) {
        this.id = sharedRoleEntity.getID();
        this.roleId = sharedRoleEntity.getRoleID();
    }
}
