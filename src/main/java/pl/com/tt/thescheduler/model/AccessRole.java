/*
 * Role entry for access settings, built either from a bare role id, leaving id null, or from an
 * AccessRoleEntity, copying its ID and role ID.
 */
package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;

@ToString
@Setter
@Getter
public class AccessRole {

    private Integer id;
    private Long roleId;

    public AccessRole(Long roleId) {
        this.roleId = roleId;
    }

    public AccessRole(AccessRoleEntity accessRoleEntity) {
        this.id = accessRoleEntity.getID();
        this.roleId = accessRoleEntity.getRoleID();
    }

}
